/*
 * STAND-IN for the companion plug-in Finance.Websync (not available here). Shared helper of the
 * stand-in classes: it reports through the delegation classes the plug-in hands in (WebLogger,
 * WebProgressMonitor, WebDialogs) by calling their public static methods by reflection.
 */
package de.lannelor.finance.websync.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Callbacks {

	private Callbacks() {
	}

	/** Calls a public static method of the given class whose name and argument count match. */
	public static Object call(Class<?> target, String method, Object... args) throws Exception {
		if (target == null)
			return null;
		for (Method m : target.getMethods()) {
			if (!m.getName().equals(method) || m.getParameterCount() != args.length)
				continue;
			if (!fits(m.getParameterTypes(), args))
				continue;
			try {
				return m.invoke(null, args);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof Exception)
					throw (Exception) cause;
				throw e;
			}
		}
		throw new NoSuchMethodException(target.getName() + "." + method + "/" + args.length);
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null)
				continue;
			Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
			if (!t.isInstance(args[i]))
				return false;
		}
		return true;
	}

	private static Class<?> box(Class<?> p) {
		if (p == int.class) return Integer.class;
		if (p == boolean.class) return Boolean.class;
		if (p == long.class) return Long.class;
		if (p == double.class) return Double.class;
		return p;
	}

	/** Logs through the logger class (info, debug, warn, error, trace); failures are ignored. */
	public static void log(Class<?> logger, String level, String message) {
		try {
			call(logger, level, message);
		} catch (Exception e) {
			System.err.println(level + ": " + message);
		}
	}

	/** Reports a line to the monitor class; failures are ignored. */
	public static void monitor(Class<?> monitor, String message) {
		try {
			call(monitor, "log", message);
		} catch (Exception e) {
			// no monitor
		}
	}

	/** Sets the progress of the monitor class; failures are ignored. */
	public static void percent(Class<?> monitor, int percent) {
		try {
			call(monitor, "setPercentComplete", percent);
		} catch (Exception e) {
			// no monitor
		}
	}
}
