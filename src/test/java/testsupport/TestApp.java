package testsupport;

import com.dalritra.hwal_kakao.FunterStartupActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import engine.EngineCalls;

/**
 * Test support: the program keeps its state in static singletons, which live on from one test to the
 * next in Robolectric's sandbox. reset() returns them to the state of a fresh process, so that each
 * test starts the program anew; create() then builds the main activity as Android does.
 */
public final class TestApp {
	/**
	 * reset() clears only these classes. Static state in a class left off this list lives on into
	 * the next test.
	 */
	private static final String[] STATEFUL_CLASSES = {
		"com.dalritra.gof2d.main.GofManager",
		"com.dalritra.funtero.FunteroMain",
		"com.dalritra.promotion.promotionManager",
		"com.dalritra.gcm.GcmManager",
		"com.dalritra.module.udw.UDWService",
		"com.dalritra.module.udw.UdwChecker",
		"com.dalritra.module.udw.SharedPreferenceManager",
		"com.dalritra.module.udw.SplashDialog",
		"com.dalritra.social.base.SocialManager",
		"com.dalritra.social.kakao.KakaoManager",
		"com.dalritra.util.FttImageCacheManager",
		"com.dalritra.util.FttIntegratedNoticeUtil",
		"com.dalritra.util.NaverCafeManager",
		"com.dalritra.util.FttCaulyHelper",
		"com.dalritra.localizer.Localizer",
		"com.dalritra.gof2d.textfield.GofTextField",
		"com.dalritra.gof2d.utils.GofDialogProgress",
		"com.dalritra.adPromotion.adPromotionAct",
		"com.google.android.gms.gcm.GoogleCloudMessaging",
		"com.kakao.api.Logger",
	};

	private TestApp() {
	}

	/** Clears the program's singletons and the engine stand-in's record. */
	public static void reset() {
		for (String name : STATEFUL_CLASSES) {
			try {
				for (Field f : Class.forName(name).getDeclaredFields()) {
					int m = f.getModifiers();
					// Final fields and fields the compiler adds are left as they are.
					if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.isSynthetic())
						continue;
					f.setAccessible(true);
					Class<?> t = f.getType();
					// Objects become null, boolean false, and long and int 0, as in a fresh
					// process.
					f.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false
							: t == long.class ? (Object) 0L : t == int.class ? (Object) 0 : null);
				}
			} catch (ReflectiveOperationException e) {
				// A listed class that cannot be found or written fails the test at once, naming
				// the class.
				throw new IllegalStateException(name, e);
			}
		}
		EngineCalls.clear();
	}

	/** A fresh program: the main activity created (not yet resumed), as Android starts it. */
	public static ActivityController<FunterStartupActivity> create() {
		// Resetting before the build makes the activity start from fresh-process state.
		reset();
		return Robolectric.buildActivity(FunterStartupActivity.class).create();
	}
}
