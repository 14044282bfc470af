// Stands in for Unity's UnityPlayer, which the Unity engine provides at run time. Unity is not
// rebuilt here: a message sent to a game object is printed as one line instead.
package com.unity3d.player;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println(gameObject + "." + methodName + ": " + message);
	}
}
