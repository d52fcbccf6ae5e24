// Stand-in for the native engine (libhwal): the shadows in this package take the place of the
// native methods and record here every call the Java side makes into the engine, in order.
// A run prints the list; a test reads it.
package engine;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class EngineCalls {
	/** One call into the engine: class simple name, method name and the arguments handed over. */
	public static class Call {
		public final String cls;
		public final String method;
		public final Object[] args;

		Call(String cls, String method, Object[] args) {
			this.cls = cls;
			this.method = method;
			this.args = args;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(cls).append('.').append(method).append('(');
			for (int i = 0; i < args.length; i++) {
				if (i > 0)
					sb.append(", ");
				Object a = args[i];
				if (a instanceof byte[])
					sb.append("byte[").append(((byte[]) a).length).append(']');
				else if (a instanceof int[])
					sb.append("int[").append(((int[]) a).length).append(']');
				else if (a instanceof String)
					sb.append('"').append(a).append('"');
				else
					sb.append(a);
			}
			return sb.append(')').toString();
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();

	/** Arrays are copied, since the Java side reuses its buffers after the call. */
	public static void record(String cls, String method, Object... args) {
		Object[] copy = args.clone();
		for (int i = 0; i < copy.length; i++) {
			if (copy[i] instanceof byte[])
				copy[i] = ((byte[]) copy[i]).clone();
			else if (copy[i] instanceof int[])
				copy[i] = ((int[]) copy[i]).clone();
		}
		synchronized (calls) {
			calls.add(new Call(cls, method, copy));
		}
	}

	public static List<Call> all() {
		synchronized (calls) {
			return new ArrayList<Call>(calls);
		}
	}

	public static void clear() {
		synchronized (calls) {
			calls.clear();
		}
	}

	/** The calls of the given method name, in order. */
	public static List<Call> named(String method) {
		List<Call> found = new ArrayList<Call>();
		for (Call c : all()) {
			if (c.method.equals(method))
				found.add(c);
		}
		return found;
	}

	/** The latest call of the given method name, or null. */
	public static Call last(String method) {
		List<Call> found = named(method);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	public static void print(PrintStream out) {
		for (Call c : all())
			out.println("engine: " + c);
	}
}
