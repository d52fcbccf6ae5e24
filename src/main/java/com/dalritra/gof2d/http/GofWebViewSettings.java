/*
 * Holds the options for GofWebDialog: bit flags in Opt, the title bar's text, size and colours, a
 * GUI key, a display area and a close-button icon. The default and int constructors fill defaults
 * through init, which loads the close icon from the resources of the activity held by GofManager,
 * so that activity must already exist. The copy constructor skips init and copies every field,
 * sharing the Typeface and Drawable but building a new Rect.
 */
package com.dalritra.gof2d.http;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.dalritra.gof2d.main.GofManager;
import com.dalritra.gof2d.sys.GofDefine;
import com.dalritra.gof2d.utils.GofUtil;

public class GofWebViewSettings {
	public static final int OPT_ROUND 	 				= 0x0001;
	public static final int OPT_NO_FULLMODE 			= 0x0004;
	public static final int OPT_HAS_TITLE	 			= 0x0040;
	public static final int OPT_OVERRIDE_GUI 			= 0x0080; 
	public static final int OPT_PAUSE_RUNLOOP			= 0x0100;
	public static final int OPT_SAME_LAYER_WITH_NATIVE	= 0x0200; //netive view와 같은 layer에 올리도록 한다...
	
	public static final int OPT_NEED_CLOSE_BUTTON		= 0x0400;
	public static final int OPT_PREVENT_CLOSE_WITH_BACK	= 0x0800;
	public static final int OPT_IGNORE_JS_INTERFACE		= 0x1000;
	public static final int OPT_USE_CUSTOM_LAYOUT		= 0x2000;
	public static final int OPT_PREVENT_BACK_BUTTON		= 0x8000;
	public static final int OPT_PREVENT_LINK			= 0x4000;
	public static final int OPT_ALLOW_CANCELABLE		= 0x10000; //CANCEL 가능한가...(세팅되면 취소시 제거됨)
	public static final int OPT_CONTENT_BG_COL_TRAN		= 0x20000;
	public static final int OPT_NOT_SHOWN_TODAY			= 0x40000;
	
	/**
	 * The transition option is a 3-bit value in bits 3 to 5; for example, TRANSIT_TOP_DOWN (2)
	 * stored there is 2<<3 = 0x10.
	 */
	public static final int OPT_TRANSIT_BITPOS 			= 3;
	public static final int OPT_TRANSIT_MASK 	 		= (7<<OPT_TRANSIT_BITPOS); //	0x0038
	public static final int OPT_LINK_TO_BROWSER			= 0x0002;

	public static final int OPT_TITLE_HEIGHT_BITPOS		= 24;
	/**
	 * This mask covers bits 24 to 31, starting at OPT_TITLE_HEIGHT_BITPOS.
	 */
	public static final int OPT_TITLE_HEIGHT_MASK		= 0xFF000000; //8bit만 = 1~255
	
	public static final int TRANSIT_BOTTOM_UP			= 1;
	public static final int TRANSIT_TOP_DOWN			= 2;
	
	
	private static final int	DEFAULT_TITLEBAR_HEIGHT=32;
	
	public int 			Opt=0;
	public int 			keyForGui=GofDefine.GUIKEY_DEFAULT_WEBVIEW;
	public int			bgColor=Color.WHITE;
	public String		title="";
	public int 			title_height=0;
	public int 			title_text_color;
	public int 			title_back_color;
	public Typeface		title_face;
	public int			title_padding;
	public int			title_margin;
	public Rect			Area=null;
	public Drawable		close_btn_icon=null;
	
	public GofWebViewSettings(){init();}
	public GofWebViewSettings(int in_opt){
		init();
		Opt=in_opt;
	}
	
	public GofWebViewSettings(GofWebViewSettings s){
		Copy(s);
	}
	
	private void init(){
		Opt=0;
		title="";
		title_height=DEFAULT_TITLEBAR_HEIGHT;
		bgColor=Color.WHITE;
		title_text_color=Color.WHITE;
		title_back_color=0xFF6998BC;
		title_face=Typeface.DEFAULT_BOLD;
		title_padding=0;
		title_margin=4;
		Context c=GofManager.getInstance().GetActivity();
		// The icon is looked up by resource name at run time rather than through a generated id.
		close_btn_icon=c.getResources().getDrawable(GofUtil.getResId(c, "drawable", GofDefine.RES_DRAWABLE_WEBVIEW_CLOSE));
	}
	
	
	
	public void Copy(GofWebViewSettings s){
		Opt					=s.Opt;
		keyForGui			=s.keyForGui;
		title				=s.title;
		title_height		=s.title_height;
		bgColor				=s.bgColor;
		title_text_color	=s.title_text_color;
		title_back_color	=s.title_back_color;
		title_face			=s.title_face;
		title_padding		=s.title_padding;
		title_margin		=s.title_margin;
		close_btn_icon		=s.close_btn_icon;
		
		// When the source has no Area, this object keeps its own Area, which is still null when
		// reached through the copy constructor.
		if(s.Area!=null)
			setArea(s.Area.left, s.Area.top, s.Area.right, s.Area.bottom);
	}
	
	/**
	 * Both the flag and a non-empty title are needed, so the four-argument setTitle with an empty
	 * string still gives no title bar.
	 */
	public boolean hasTitle(){return ((Opt&OPT_HAS_TITLE)!=0 && title!=null && title.length()>0);}
	
	public void setBgColor(int in_color){bgColor=in_color;}
	
	public void setArea(int left,int top,int right,int bottom){
		Area=new Rect(left,top,right,bottom);
	}
	
	public void removeTitle(){
		Opt&=~OPT_HAS_TITLE;
		title="";
	}

	//타이틀의 height는 dips 단위이다...
	public void setTitle(String in_title){
		// A non-empty title also resets the height and colours to the defaults, with a different
		// bar colour from init; a null or empty title only clears the flag.
		if(in_title!=null && in_title.length()>0){
			Opt|=OPT_HAS_TITLE;
			title=in_title;
			title_height=DEFAULT_TITLEBAR_HEIGHT;
			title_text_color=Color.WHITE;
			title_back_color=0xFF6D84B4;
		}else
			Opt&=~OPT_HAS_TITLE;
	}
	
	public void setTitle(String in_title,int in_height,int in_bgcolor,int in_textcolor){
		Opt|=OPT_HAS_TITLE;
		title=in_title;
		title_height=in_height;
		title_back_color=in_bgcolor;
		title_text_color=in_textcolor;
	}
	
}
