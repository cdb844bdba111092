// Stand-in for the Unity engine's player callbacks: the engine calls these, and is not rebuilt.
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
	void onUnityPlayerUnloaded();
	void onUnityPlayerQuitted();
}
