package ads

/**
 * Marks the activity that hosts a full-screen video for its page bridge (FullScreenWebInterface),
 * which drives it as RewardedAdActivity.
 */
interface ActivityLifecycleListener
