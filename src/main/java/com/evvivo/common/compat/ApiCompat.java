package com.evvivo.common.compat;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class calls newer API methods dynamically through reflection. For all
 * listed API's a check is performed if it is allowed to run on the current
 * android version
 */
public class ApiCompat {
	/**
	 * Keys have the form "SimpleClassName::methodName", as built by getMethodCandidates; values
	 * are the minimum SDK level.
	 */
	private static final Map<String, Integer> apiLevels = createApiLevels();

	/**
	 * See if running on Glass by looking up a class of the Glass SDK, without
	 * the need to import the glass SDK.
	 * 
	 * @return true if running on Glass.
	 */
	public static boolean isGlassAvailable() {
		try {
			Class.forName("com.google.android.glass.app.Card");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Return a (unboxed) class if the given one represents a wrapper
	 * representing primitive type
	 */
	private static Class<?> toPrimitiveClass(Class<? extends Object> boxedClass) {
		// Classes that are not primitive wrappers come back unchanged, so String stays String.
		Class<?> primitiveClass = boxedClass;
		if (boxedClass == Boolean.class) {
			primitiveClass = boolean.class;
		} else if (boxedClass == Byte.class) {
			primitiveClass = byte.class;
		} else if (boxedClass == Character.class) {
			primitiveClass = char.class;
		} else if (boxedClass == Double.class) {
			primitiveClass = double.class;
		} else if (boxedClass == Float.class) {
			primitiveClass = float.class;
		} else if (boxedClass == Integer.class) {
			primitiveClass = int.class;
		} else if (boxedClass == Long.class) {
			primitiveClass = long.class;
		} else if (boxedClass == Short.class) {
			primitiveClass = short.class;
		}

		return primitiveClass;
	}

	/**
	 * Calls the method with the given name on the given instance and returns
	 * its result. If the method is not available on the current runtime
	 * library, the method is not called and ignored
	 */
	@SuppressWarnings("unchecked")
	public static <T> T call(Object instance, String methodName,
			Object... arguments) {
		// The instance's own class is the first candidate, so methodCandidates[0] is the name
		// written to the log.
		String[] methodCandidates = getMethodCandidates(instance, methodName);

		if (isApiAvailable(methodCandidates)) {
			List<Class> argumentClasses = new ArrayList<Class>();
			for (Object argument : arguments) {
				// Every argument must be non-null. Its exact runtime class selects the method, so
				// a method declared with primitive or supertype parameters is not found here;
				// invoke handles primitive parameters.
				argumentClasses.add(argument.getClass());
			}

			try {
				Method method = instance.getClass().getMethod(methodName,
						argumentClasses.toArray(new Class[argumentClasses
								.size()]));
				// The cast is unchecked, so a wrong T fails only at the caller's assignment.
				return (T) method.invoke(instance, arguments);

			} catch (Exception e) {
				// Any lookup or invocation failure, including an exception thrown by the target,
				// is logged and ends in null.
				Log.w("CapsuleAPI", "could not invoke method " + methodName
						+ " of class " + instance.getClass().getCanonicalName());
			}
		} else {
			Log.i("CapsuleAPI",
					"Method " + methodCandidates[0]
							+ " not available in this android version");
		}

		return null;
	}

	public static void setCameraDisplayOrientation(
			android.app.Activity activity, int cameraId,
			android.hardware.Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;

		// An unknown rotation leaves degrees at 0.
		default:
			String message = "Don't know how to handle orientation " + rotation;
			Log.w("Architect", message);
		}

		// Adding 360 keeps the left operand non-negative, so the result is 0..359. For example,
		// sensor orientation 90 with display rotation 270 gives (90 - 270 + 360) % 360 = 180.
		// A front camera's picture is mirrored, so it turns the other way.
		int result = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				? (360 - (info.orientation + degrees) % 360) % 360
				: (info.orientation - degrees + 360) % 360;
		camera.setDisplayOrientation(result);
	}

	/**
	 * Prefers continuous video focus and falls back to auto focus
	 */
	public static void setBestFocusMode(Camera.Parameters parameters) {
		List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		// If neither mode is supported, the focus mode already in the parameters stays as it is.
		if (supportedFocusModes
				.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			parameters
					.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} else if (supportedFocusModes
				.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

	}

	/**
	 * @return true if the system available API is enough for current API
	 */
	private static boolean isApiAvailable(String[] methodCandidates) {
		// Only the first candidate found in the table decides: the own class first, then
		// interfaces, then superclasses.
		for (String methodName : methodCandidates) {
			if (apiLevels.containsKey(methodName)) {
				return Build.VERSION.SDK_INT >= apiLevels.get(methodName);

			}
		}

		String message = "Method " + Arrays.toString(methodCandidates)
				+ " not found, return TRUE, please check the API level table.";
		Log.w("CapsuleAPI", message);

		// Methods absent from the table are treated as available and get called.
		return true;
	}

	/**
	 * Obtain qualified name of method, by complying with inheritance
	 * 
	 * @param instance
	 *            the instance of the class on which the method shall be called
	 * @param unqualifiedMethod
	 *            the method being to be called
	 * 
	 * @return qualified method names for the class of the given object, its
	 *         implemented interfaces and its base classes
	 * 
	 */
	private static String[] getMethodCandidates(Object instance,
			String unqualifiedMethod) {
		List<String> listCandidates = new ArrayList<String>();
		// Simple names carry no package, so classes with equal simple names share one table entry.
		// Only interfaces declared directly by the instance's class are listed.
		listCandidates.add(instance.getClass().getSimpleName() + "::"
				+ unqualifiedMethod);

		/**
		 * Add all candidates for implemented interfaces, then all candidates
		 * for base classes
		 */
		for (Class<?> interfaceClass : instance.getClass().getInterfaces()) {
			listCandidates.add(interfaceClass.getSimpleName() + "::"
					+ unqualifiedMethod);
		}

		Class<?> parent = instance.getClass().getSuperclass();
		while (parent != null && !parent.equals(Object.class)) {
			listCandidates.add(parent.getSimpleName() + "::"
					+ unqualifiedMethod);
			parent = parent.getSuperclass();
		}

		return listCandidates.toArray(new String[listCandidates.size()]);
	}

	/**
	 * Fills the map with API level dependencies. Only the first matching method
	 * candidate (from most likely to least likely) is taken into account. If no
	 * match is found for all method candidates, the return value of
	 * <code>isApiAvailable</code> defaults to true.
	 */
	private static Map<String, Integer> createApiLevels() {
		Map<String, Integer> levels = new HashMap<String, Integer>();

		levels.put("WebSettings::setMediaPlaybackRequiresUserGesture", Build.VERSION_CODES.JELLY_BEAN_MR1);

		return levels;
	}

	/**
	 * Calls the method with the given name on the given instance, matching
	 * primitive parameter types for wrapped arguments. If the method is not
	 * available on the current runtime library, the method is not called and
	 * ignored
	 */
	public static void invoke(Object instance, String methodName,
			Object... arguments) {
		String[] methodCandidates = getMethodCandidates(instance, methodName);

		if (isApiAvailable(methodCandidates)) {
			List<Class<?>> argumentClasses = new ArrayList<Class<?>>();
			for (Object argument : arguments) {
				// Wrappers map to primitives, so an Integer argument matches an int parameter but
				// not an Integer parameter.
				argumentClasses
						.add(toPrimitiveClass(argument.getClass()));
			}

			try {
				Method method = instance.getClass().getMethod(methodName,
						argumentClasses.toArray(new Class[argumentClasses
								.size()]));
				method.invoke(instance, arguments);

			} catch (Exception e) {
				Log.w("CapsuleAPI", "could not invoke method " + methodName
						+ " of class " + instance.getClass().getCanonicalName());
			}
		} else {
			Log.i("CapsuleAPI",
					"Method " + methodCandidates[0]
							+ " not available in this android version");
		}
	}
}
