/*
 * Reflection helpers that read, fetch or write a field by name, searching from the object's class
 * up through its superclasses. The three field helpers never throw: any failure is logged as a
 * warning and yields null or leaves the object unchanged. rewwriteRule uses getFieldValue to reach
 * the internal behaviors map of an AdTech VideoPlayerFSM, so that it can add a new state-machine
 * rule or chain onto an existing one.
 */
package com.landato.liveplus.fragment;

import android.util.Log;

import com.adtech.mobilesdk.publisher.vast.player.VideoEvent;
import com.adtech.mobilesdk.publisher.vast.player.VideoPlayerFSM;
import com.adtech.mobilesdk.publisher.vast.player.VideoState;

import java.lang.reflect.Field;
import java.util.Map;

public class AdTechUtils {

	private final static String LOG_TAG = AdTechUtils.class.getSimpleName();

	static long key = 504562242l;

	/**
	 * convenience method for reading a field value by reflection, searching
	 * the class hierarchy.
	 */
	public static Object getFieldValue(Object obj, String fieldName) {
		Object fieldVal = null;
		try {
			Field f = null;
			Class<?> clazz = obj.getClass();
			// The search stops at the first class that declares the name, so a field in a subclass
			// hides a field of the same name further up. If no class declares it, f stays null and
			// setAccessible throws, which lands in the catch.
			while (clazz != null) {
				try {
					f = clazz.getDeclaredField(fieldName);
					break;
				} catch (NoSuchFieldException e) {
					clazz = clazz.getSuperclass();
				}
			}
			f.setAccessible(true);
			fieldVal = f.get(obj);
		} catch (Throwable e) {
			Log.w(LOG_TAG, "could not get field: " + e.toString());
		}
		return fieldVal;
	}

	/**
	 * convenience method for getting an accessible field by reflection,
	 * searching the class hierarchy.
	 */
	public static Field getField(Object obj, String fieldName) {
		Field fieldVal = null;
		try {
			Field f = null;
			Class<?> clazz = obj.getClass();
			while (clazz != null) {
				try {
					f = clazz.getDeclaredField(fieldName);
					break;
				} catch (NoSuchFieldException e) {
					clazz = clazz.getSuperclass();
				}
			}
			f.setAccessible(true);
			fieldVal = f;
		} catch (Throwable e) {
			Log.w(LOG_TAG, "could not get field: " + e.toString());
		}
		return fieldVal;
	}
	
	/**
	 * convenience method for updating a field value by reflection, searching
	 * the class hierarchy.
	 */
	public static void setFieldValue(Object obj, String fieldName, Object newValue) {
		try {
			Field f = null;
			Class<?> clazz = obj.getClass();
			while (clazz != null) {
				try {
					f = clazz.getDeclaredField(fieldName);
					break;
				} catch (NoSuchFieldException e) {
					clazz = clazz.getSuperclass();
				}
			}
			f.setAccessible(true);
			// newValue must fit the field's type; a primitive field is unboxed from its wrapper. A
			// mismatch raises IllegalArgumentException, which is only logged.
			f.set(obj, newValue);
		} catch (Throwable e) {
			Log.w(LOG_TAG, "could not set field: " + e.toString());
		}
	}
	
	public static void rewwriteRule(VideoPlayerFSM stateMachine, VideoState fromState,
			VideoEvent eventType, VideoState toState, final Runnable newBehavior,
			boolean overriteBehavior){
		
		if (overriteBehavior)
			stateMachine.addRule(fromState, eventType, toState,
					newBehavior);
		else{// chain the new behavior after an existing rule for the same state and event
			Map<?, ?> behaviors = (Map<?, ?>) getFieldValue(stateMachine, "behaviors");
			Map<VideoEvent, Runnable> stateRules = (Map<VideoEvent, Runnable>) behaviors
					.get(fromState);
			// When the state has no rule map, or the map has no runnable for this event, the code
			// falls back to addRule, so the new behavior is installed in every case.
			if (stateRules != null) {
				final Runnable previousRunnable = stateRules.get(eventType);
				// Chaining runs the existing runnable first and the new one right after it. Only
				// the stored runnable is replaced, so toState is not used in this branch.
				if (previousRunnable != null) {
		
					Runnable newRunnable = new Runnable() {
		
						@Override
						public void run() {
							previousRunnable.run();
							newBehavior.run();
						}
					};
					stateRules.put(eventType, newRunnable);
				} else {
					stateMachine.addRule(fromState, eventType, toState,
							newBehavior);
				}
			} else {
				stateMachine.addRule(fromState, eventType, toState, newBehavior);
			}
		}		
	}
}
