/*
 * Wraps a GameClient to sign in to Play Games services, report connection state to a listener,
 * sync achievements, and load or save progress as one named snapshot. signIn builds the client and
 * registers this object for onConnected and onConnectionFailed, which update the status and the
 * auto-sign-in setting. onStart and onResume then connect or reconnect the client. Load and save
 * requests made while disconnected set pending flags, and onConnected replays the load, or else
 * the save, with the stored callbacks. Snapshot work runs on AsyncTask threads with blocking await
 * calls, and results reach weakly held callbacks on the main thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class GamesServiceManager implements GameClient.GameClientListener {

	private static final int REQUEST_ACCOUNTS_PERMISSION = 2;

	/**
	 * The constructor starts at GPS_SIGNED_OUT or GPS_UNAVAILABLE depending on Play services
	 * availability. Only GPS_UNAVAILABLE makes isAvailable return false.
	 */
	public static enum ConnectionState {
		GPS_UNAVAILABLE,
		GPS_SIGNED_IN,
		GPS_SIGNING_IN,
		GPS_SIGNED_OUT
	}

	public interface StatusListener{
		public void onGPStatusChanged(ConnectionState status);
	}

	public interface AchievementsCallback {
		public void onAchievementsLoaded(Achievements.LoadAchievementsResult result);
		public void onAchievementsError();
	}

	public interface LoadGameCallback {
		public void onLoadingGameSuccess();
		public void onLoadingGameError(String message);
	}

	public interface SaveGameCallback {
		public void onSavingGameSuccess();
		public void onSavingGameError(String message);
	}
	
	private GameClient gameClient;
	private final Context context;
	private ConnectionState status;
	/**
	 * Set by signIn, or by onStart from the cloud-sync setting, and cleared by the next connection
	 * callback. While it is set, that callback notifies the listener even if the status did not
	 * change.
	 */
	private boolean signingIn;
	private WeakReference<Activity> activityRef;
	private WeakReference<StatusListener> statusListenerRef;
	/**
	 * Name of the single snapshot used for both loading and saving.
	 */
	private final String saveName = "Snapshot-hr";
	/**
	 * Set when a load is requested while disconnected or a load fails with a live callback;
	 * onConnected consumes and clears it.
	 */
	private boolean loadPending;
	/**
	 * Set when a save is requested while disconnected; onConnected clears it.
	 */
	private boolean savePending;
	/**
	 * Last account name read successfully; getAccountName returns it when a later lookup throws.
	 */
	private String accountName;
	/**
	 * Gates requestSave. It is set when a load succeeds with a live callback, or when
	 * resolveSnapshot finds no snapshot yet.
	 */
	private boolean saveInitialized;
	private WeakReference<LoadGameCallback> loadCallbackRef;
	private WeakReference<SaveGameCallback> saveCallbackRef;

	public GamesServiceManager(Context context) {
		this.context = context;

		if (isPlayServicesAvailable()) {
			status = ConnectionState.GPS_SIGNED_OUT;
		} else {
			status = ConnectionState.GPS_UNAVAILABLE;
		}

		signingIn = false;
		loadPending = false;
		savePending = false;
		accountName = "";
		saveInitialized = false;
	}

	/**
	 * Blocks on await, so it must run off the main thread. STATUS_OK and 4002 return the opened
	 * snapshot. Not found returns null and allows saving; other codes return null. On a conflict,
	 * both versions are merged into a reopened snapshot, and the result of resolveConflict is
	 * resolved again recursively. attemptCount counts calls: loadGame passes 0, which becomes 1.
	 * After two nested conflicts it reaches 3, and that third conflict throws after its merge
	 * instead of recursing.
	 */
	private Snapshot resolveSnapshot(Snapshots.OpenSnapshotResult result, int attemptCount) throws Exception {
		Snapshot snapshotToReturn = null;

		attemptCount++;
		int statusCode = result.getStatus().getStatusCode();

		switch (statusCode) {
			case GamesStatusCodes.STATUS_OK:
				snapshotToReturn = result.getSnapshot();
				break;
			case 4002:
				snapshotToReturn = result.getSnapshot();
				break;
			case GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT:
				Snapshot snapshot = result.getSnapshot();

				Snapshot conflictSnapshot = result.getConflictingSnapshot();
				Snapshot resolvedSnapshot;

				// A tie keeps the opened snapshot; the conflicting one wins only with a strictly
				// higher progress value.
				if (conflictSnapshot.getMetadata().getProgressValue() > snapshot.getMetadata().getProgressValue()) {
					resolvedSnapshot = conflictSnapshot;
				} else {
					resolvedSnapshot = snapshot;
				}

				Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(gameClient.getApiClient(), result.getConflictId(), resolvedSnapshot).await();

				// Reopens without creating the snapshot, and writes the merge only if that open
				// succeeds. An IOException while reading or writing is printed and skips the
				// merge, but resolution still continues below.
				Snapshots.OpenSnapshotResult snapshotOp = Games.Snapshots.open(gameClient.getApiClient(), saveName, false).await();

				if (snapshotOp.getStatus().isSuccess()) {
					try {
						// Merge both versions and write the result into the reopened snapshot
						SaveData snapshotData = new SaveData(resolvedSnapshot.getSnapshotContents().readFully());
						SaveData conflictData = new SaveData((resolvedSnapshot == snapshot ? conflictSnapshot : snapshot).getSnapshotContents().readFully());
						snapshotData.merge(conflictData);

						snapshotOp.getSnapshot().getSnapshotContents().writeBytes(snapshotData.toBytes());

						SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setProgressValue(snapshotData.getProgressValue()).build();

						Games.Snapshots.commitAndClose(gameClient.getApiClient(), snapshotOp.getSnapshot(), metadataChange).await();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (attemptCount >= 3) {
					Log.e("GPS", "Could not resolve snapshot conflicts");
					throw new Exception("Could not resolve snapshot conflicts");
				}

				snapshotToReturn = resolveSnapshot(resolveResult, attemptCount);

				break;
			case GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND:
				saveInitialized = true;
				break;
		}

		return snapshotToReturn;
	}

	/**
	 * Serializes on the calling thread. The background task opens the snapshot, creating it if
	 * missing, overwrites its contents and commits with the save's progress value, which
	 * resolveSnapshot later compares on conflicts. Every failure, including being disconnected,
	 * reports "Error" to the save callback if it is still alive.
	 */
	private void saveGame(final SaveData save) {
		final byte[] data = save.toBytes();

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				if (!isConnected()) {
					return false;
				}

				Snapshots.OpenSnapshotResult open = Games.Snapshots.open(gameClient.getApiClient(), saveName, true).await();

				if (!open.getStatus().isSuccess()) {
					Log.w("GPS", "Could not open Snapshot for update.");
					return false;
				}

				// Replace the snapshot contents
				Snapshot snapshot = open.getSnapshot();
				snapshot.getSnapshotContents().writeBytes(data);

				// Create the change operation
				SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setProgressValue(save.getProgressValue()).build();

				Snapshots.CommitSnapshotResult commit = Games.Snapshots.commitAndClose(gameClient.getApiClient(), snapshot, metadataChange).await();


				if (!commit.getStatus().isSuccess()) {
					Log.w("GPS", "Failed to commit Snapshot.");
					return false;
				}

				// No failures
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					if (saveCallbackRef != null && saveCallbackRef.get() != null) {
						saveCallbackRef.get().onSavingGameSuccess();
					}
				} else {
					if (saveCallbackRef != null && saveCallbackRef.get() != null) {
						saveCallbackRef.get().onSavingGameError("Error");
					}
				}
			}
		}.execute();
	}

	/**
	 * Notifies the listener only on a real change unless force is set. force lets connection
	 * callbacks repeat the same state after a sign-in attempt.
	 */
	private void setStatus(ConnectionState status, boolean force) {
		if (force || this.status != status) {
			this.status = status;

			if (statusListenerRef != null && statusListenerRef.get() != null) {
				statusListenerRef.get().onGPStatusChanged(this.status);
			}
		}
	}

	/**
	 * The background step returns null when disconnected. Otherwise it returns the save data or
	 * the exception from resolving or reading. After reading, the snapshot is discarded and
	 * closed, since loading never writes. On the main thread, non-null data is applied; every
	 * other outcome sends an error message to the callback.
	 */
	private void loadGame() {
		new AsyncTask<Void, Void, Pair<SaveData, Exception>>() {
			@Override
			protected Pair<SaveData, Exception> doInBackground(final Void... params) {
				Pair<SaveData, Exception> result = null;

				if (isConnected()) {
					Snapshots.OpenSnapshotResult open = Games.Snapshots.open(gameClient.getApiClient(), saveName, false).await();

					Snapshot snapshot = null;
					Exception exception = null;

					try {
						snapshot = resolveSnapshot(open, 0);
					} catch (Exception e) {
						exception = e;
					}

					SaveData data = null;

					if (snapshot != null) {
						try {
							byte[] arr = snapshot.getSnapshotContents().readFully();
							data = new SaveData(arr);
						} catch (Exception e) {
							exception = e;
						}
						Games.Snapshots.discardAndClose(gameClient.getApiClient(), snapshot);
					}

					result = new Pair<>(data, exception);
				}

				return result;
			}

			@Override
			protected void onPostExecute(Pair<SaveData, Exception> result) {
				if (result == null) {
					if (loadCallbackRef != null && loadCallbackRef.get() != null) {
						loadCallbackRef.get().onLoadingGameError("not signed in");
						// loadPending is set only while a callback is alive, and it makes
						// onConnected retry the load.
						loadPending = true;
					}
				} else if (result.first != null) {
					// Applied before the callback check, so restored progress takes effect even if
					// the callback was collected; saveInitialized is not set in that case.
					result.first.apply();

					if (loadCallbackRef != null && loadCallbackRef.get() != null) {
						saveInitialized = true;
						loadCallbackRef.get().onLoadingGameSuccess();
					}
				} else if (result.second != null) {
					if (loadCallbackRef != null && loadCallbackRef.get() != null) {
						loadCallbackRef.get().onLoadingGameError(result.second.getMessage());
						loadPending = true;
					}
				} else {
					if (loadCallbackRef != null && loadCallbackRef.get() != null) {
						loadCallbackRef.get().onLoadingGameError("No saved data found");
						loadPending = true;
					}
				}
			}
		}.execute();
	}

	private boolean isPlayServicesAvailable() {
		return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
	}

	/**
	 * Returns "" unless signed in with a client. Otherwise it asks the account API, caches the
	 * answer, and falls back to the cached name if the call throws.
	 */
	public String getAccountName() {
		String res = "";

		if (status == ConnectionState.GPS_SIGNED_IN && gameClient != null) {
			try {
				res = Plus.AccountApi.getAccountName(gameClient.getApiClient());
				accountName = res;
			} catch (Exception e) {
				res = accountName;
			}

		}

		return res;
	}

	/**
	 * Without Play services, cloud sync is disabled and the client cleared, which turns most later
	 * methods into no-ops. Otherwise the new client is set for auto sign-in and registered as
	 * listener. Connecting happens later, in onStart or onResume.
	 */
	public void signIn(Activity activity) {
		if (!isPlayServicesAvailable()) {
			AppComponents.getInstance().getCloudSync().disable();

			gameClient = null;
		} else {
			// Each call replaces any existing client, which is released first.
			if (gameClient != null) {
				gameClient.release();
			}
			gameClient = new GameClient(activity, 11);

			gameClient.setOptions(Games.GamesOptions.builder().setShowConnectingPopup(true).build());
			gameClient.setAutoSignIn(true);
			gameClient.setShowPopup(false);

			signingIn = true;
			gameClient.setListener(this);
		}
	}

	/**
	 * When not connected, signs out instead, which also turns off auto sign-in.
	 */
	public void showAchievements(Activity activity, int requestCode) {
		if (gameClient != null && gameClient.isConnected()) {
			activity.startActivityForResult(Games.Achievements.getAchievementsIntent(gameClient.getApiClient()), requestCode);
			Analytics.trackUserAction(Analytics.UserAction.EUA_GAME_CENTER);
		} else {
			signOut();
		}
	}

	/**
	 * Sends unlocks as they stand. For incremental achievements, steps become a whole percent, and
	 * the increment is the rise since the last sync. Example: 5 of 20 steps gives 25; with 10 last
	 * synced, it increments by 15 and stores 25. Nothing is sent when the percent has not risen or
	 * is 0. The calls are not awaited, so lastSyncedPercent updates at once.
	 */
	public void syncAchievement(GameAchievement achievement) {
		if (gameClient != null && gameClient.getApiClient().isConnected()) {
			if (achievement.isUnlocked()) {
				Games.Achievements.unlock(gameClient.getApiClient(), achievement.getId());
			}

			if (achievement.isIncremental()) {
				int progressRate = (int) ((achievement.getCurrentSteps() * 1.0 / achievement.getTotalSteps()) * 100);

				if (progressRate > achievement.getLastSyncedPercent()
						&& progressRate > 0) {
					Games.Achievements.increment(gameClient.getApiClient(),
							achievement.getId(), progressRate - achievement.getLastSyncedPercent());
					achievement.setLastSyncedPercent(progressRate);
				}
			}
		}
	}

	/**
	 * Loads without forcing a reload. The callback gets onAchievementsError both when not
	 * connected and for any status other than OK.
	 */
	public void loadAchievements(final AchievementsCallback callback) {
		if (gameClient != null && gameClient.isConnected()) {
			Games.Achievements.load(gameClient.getApiClient(), false).setResultCallback(
					new ResultCallback<com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult>() {
						@Override
						public void onResult(
								com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult result) {

							if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
								callback.onAchievementsLoaded(result);
							} else {
								callback.onAchievementsError();
							}
						}
					});
		} else {
			callback.onAchievementsError();
		}
	}

	/**
	 * Stores the callback weakly. When disconnected the load waits for onConnected; otherwise it
	 * starts at once.
	 */
	public void requestLoad(LoadGameCallback callback) {
		loadCallbackRef = new WeakReference<>(callback);

		if (!isConnected()) {
			loadPending = true;
		} else {
			loadGame();
		}
	}

	/**
	 * When connected and initialized, builds the save from the current unlocked level, level,
	 * score, wins and losses. With a null callback and no initialized save, nothing is reported.
	 */
	public void requestSave(SaveGameCallback callback) {
		saveCallbackRef = new WeakReference<>(callback);

		if (!isConnected()) {
			savePending = true;
		} else if (saveInitialized) {
			saveGame(new SaveData(AppComponents.getInstance().getBillingManager().getUnlockedLevel(), AppComponents.getInstance().getSettings().getLevel(), AppComponents.getInstance().getBillingManager().getScore(), AppComponents.getInstance().getProgressStats().getWins(), AppComponents.getInstance().getProgressStats().getLosses()));
		} else if (callback != null) {
			callback.onSavingGameError("no save initialized");
		}
	}

	public void setLoadCallback(LoadGameCallback callback) {
		loadCallbackRef = new WeakReference<>(callback);
	}

	public void setStatusListener(StatusListener statusListener) {
		statusListenerRef = new WeakReference<>(statusListener);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		boolean result = false;

		if (gameClient != null) {
			result =  gameClient.handleActivityResult(requestCode, resultCode, data);
		}

		return result;
	}

	/**
	 * Handles only the accounts permission request. Granted reruns onResume to sign in; denied or
	 * an empty result marks the state signed out. Other codes return false.
	 */
	public boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		boolean isHandled = false;

		switch (requestCode) {
			case REQUEST_ACCOUNTS_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onResume(activity);
				} else {
					setStatus(ConnectionState.GPS_SIGNED_OUT, false);
				}

				isHandled = true;
				break;
		}

		return isHandled;
	}


	public ConnectionState getStatus() {
		return status;
	}

	public void setPopupView(Activity activity) {
		if (gameClient != null && gameClient.getApiClient().isConnected()) {
			Games.setViewForPopups(gameClient.getApiClient(), activity.getWindow().getDecorView().findViewById(android.R.id.content));
		}
	}

	/**
	 * Proceeds only with a client and when AppUtils.requestAccountsPermission returns true. When
	 * auto sign-in is off, signIn replaces the client first, so reconnect runs on the new client.
	 */
	public void onResume(Activity activity) {
		if (gameClient != null) {
			activityRef = new WeakReference<>(activity);

			if (AppUtils.requestAccountsPermission(activity)) {
				if (status != ConnectionState.GPS_SIGNED_IN) {
					setStatus(ConnectionState.GPS_SIGNING_IN, false);
				}

				if (!AppComponents.getInstance().getSettings().isAutoSignIn()) {
					signIn(activity);
				}

				gameClient.reconnect();
			}
		}
	}

	public boolean isConnected() {
		return gameClient != null && gameClient.isConnected();
	}

	/**
	 * Connects only when auto sign-in is enabled. signingIn copies the cloud-sync setting, so the
	 * next callback forces a notification only when sync is on.
	 */
	public void onStart(Activity activity) {
		if (gameClient != null) {
			if (AppComponents.getInstance().getSettings().isAutoSignIn()) {
				signingIn = AppComponents.getInstance().getCloudSync().isSyncEnabled();
				gameClient.connect(activity);
			}

			activityRef = new WeakReference<>(activity);
		}
	}

	public boolean isAvailable() {
		return status != ConnectionState.GPS_UNAVAILABLE;
	}

	/**
	 * Turning off auto sign-in stops onStart from connecting automatically; the client itself is
	 * kept.
	 */
	public void signOut() {
		if (gameClient != null) {
			gameClient.disconnect();
		}

		setStatus(ConnectionState.GPS_SIGNED_OUT, false);

		AppComponents.getInstance().getSettings().setAutoSignIn(false);
	}

	@Override
	public void onConnectionFailed() {
		setStatus(ConnectionState.GPS_SIGNED_OUT, signingIn);
		signingIn = false;

		AppComponents.getInstance().getSettings().setAutoSignIn(false);
	}

	@Override
	public void onConnected() {
		setStatus(ConnectionState.GPS_SIGNED_IN, signingIn);
		signingIn = false;

		AppComponents.getInstance().getSettings().setAutoSignIn(true);

		if (activityRef != null && activityRef.get() != null) {
			setPopupView(activityRef.get());
		}

		AppComponents.getInstance().getCloudSync().enable();

		if (loadPending && loadCallbackRef != null) {
			requestLoad(loadCallbackRef.get());
		} else if (savePending && saveCallbackRef != null) {
			requestSave(saveCallbackRef.get());
		}

		loadPending = false;
		savePending = false;
	}

	/**
	 * Releases the client but keeps the reference, so later calls still reach it. Only the
	 * activity reference is cleared.
	 */
	public void disconnect() {
		if (gameClient != null) {
			gameClient.release();
			if (activityRef != null) {
				activityRef.clear();
			}
		}
	}
}
