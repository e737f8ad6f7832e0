/*
 * A playlist model that mirrors one playlist row in the local database through DBManager, and asks
 * a background service to write or delete its XML file. In the database the song order is a linked
 * chain: each song stores the id of the song before it, and the first song points at the
 * playlist's own id. SavedDBId ties these together, and -1 means the playlist is not stored, in
 * which case most song-editing methods skip the database and still return true. Reorders can be
 * written at once with MoveSongsInDB, or staged on the songs with MoveSongsInList and written
 * later with applyUnsavedReorderAction.
 */
package com.galdador.cloudmediacorelib.cache.data;

import android.content.Context;
import android.content.Intent;

import com.galdador.android_services.CcdiService;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.igware.Utils;
import com.galdador.cloudmediacorelib.cache.DBManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class PlayList {
	public static final String TAG = "PlayList";

	public static final String EXTENSION_NAME = ".xml"; 

	public String SavedXMLFileName = null;
	public long SavedDBId = -1;

	public long LastModify = System.currentTimeMillis();
	public String Ver = "1.0";
	public long ID = 0;
	public String Name = "";
	public String SystemPreserved = "0";
	public int Source = 0;
	public String MediaType = "0";
	public String Count = "0";
	public String albumArtUrl = "";
	public int albumArtSource = 0;
	public String deviceId = "";
	
	public static final String INVALID_UID = "INVALID_UID";

	private ArrayList<DlnaAudio> mSongs = null;

	public final static String ACERCLOUD_BACKGROUNDSERVICE_INTENT = "com.galdador.ccd.backgroundservice";
	
	private DBManager mDBManager;
	
	/**
	 * Appends the extension only when it is missing, ignoring case, so "abc" becomes "abc.xml" and
	 * "abc.XML" stays as it is. The empty list set here means GetSongs will not load from the
	 * database until SetSongs(null) is called.
	 */
	public PlayList(Context context, String newId) {
		mDBManager = new DBManager(context);

		SavedXMLFileName = newId;
		if (!SavedXMLFileName.toLowerCase(Locale.US).endsWith(EXTENSION_NAME))
			SavedXMLFileName += EXTENSION_NAME;

		SetSongs(new ArrayList<DlnaAudio>());
	}

	/**
	 * Loads songs from the database only when no list is held. It returns null if there is no list
	 * and the playlist is not stored.
	 */
	public ArrayList<DlnaAudio> GetSongs() {
		if (mSongs == null) {
			if (SavedDBId != -1) {
				mSongs = new ArrayList<DlnaAudio>(Arrays.asList(mDBManager.getPlaylistMusic(new long[] {SavedDBId})));
			}
		}

		return mSongs;
	}
	
	/**
	 * Returns 0 and logs an error when the playlist is not stored or localUid is null.
	 */
	public int getSongCount(String localUid, String cloudUid,boolean isLocal) {
		int countDebug = 0;
		if(SavedDBId == -1 || localUid == null) {
			L.e(TAG, "Can not get count! SavedDBId == DBManager.INVALID_DBID");
		} else {
			countDebug = mDBManager.getPlaylistMusicCount(SavedDBId, localUid, cloudUid, isLocal);
			L.d(TAG, "getPlaylistMusicCount = " + countDebug);
		}
		
		return countDebug;
	}
	
	public int getSongCount(String localUid, String cloudUid,long devid,boolean isLocal,boolean isCD) {
		
		int countDebug = mDBManager.getPlaylistMusicCount(this, localUid, cloudUid, devid, isLocal, isCD);
		return countDebug;
	}

	public void SetSongs(ArrayList<DlnaAudio> Songs) {
		mSongs = Songs;
	}

	public void SaveToXML(Context context, int msg_code, String msg_string) {
		// 25: save playlist from DB
		startCcdBackgroundService(context, msg_code, msg_string, 25);
	}

	public void DeleteFromXML(Context context, int msg_code, String msg_string) {
		// 32: delete playlist
		startCcdBackgroundService(context, msg_code, msg_string, 32);
	}

	private void startCcdBackgroundService(Context context, int msg_code, String msg_string, int process_type) {
		Intent intent = new Intent();
		// The portal route targets the external service package by action. The other route names
		// CcdiService inside this app's own package.
		if (Utils.isUsePortal(context)) {
		    intent.setAction(ACERCLOUD_BACKGROUNDSERVICE_INTENT);
		    intent.setPackage("com.galdador.ccd");
		}
		else {
		    intent.setClassName(context.getPackageName(), CcdiService.class.getName());
		}
		intent.putExtra("bundle_process_type", process_type);
		// Type 32 identifies the playlist by file name, and type 25 identifies it by database id.
		if (process_type == 32) {
			intent.putExtra("com.galdador.ccd.extra.PLAYLIST_ID", SavedXMLFileName);
		}
		else if (process_type == 25) {
			intent.putExtra("com.galdador.ccd.extra.PLAYLIST_DBID", SavedDBId);
		}

		// The reply code and string are sent together, and only when a reply string is given.
		if (msg_string != null) {
			intent.putExtra("com.galdador.ccd.extra.HANDLE_MSG", msg_code);
			intent.putExtra("com.galdador.ccd.extra.RETURN_STRING", msg_string);
		}
		context.startService(intent);
	}

	/**
	 * Deletes any existing row and inserts a new one, so every save gives the playlist a new
	 * SavedDBId.
	 */
	public boolean SaveToDB() {
		int addSongsCount;
		long SetLastModify;

		Count = String.valueOf(GetSongs().size());

		DeleteFromDB();

		SetLastModify = LastModify;
		// The row is inserted with LastModify 0, and gets the real time only after every song is
		// added. If the save fails partway, LastModify stays 0 in memory as well.
		LastModify = 0;
		SavedDBId = mDBManager.addNewPlaylist(this, null, -1);
		if (SavedDBId != -1) {
			// Passing the playlist id as the previous id makes the first song link to the
			// playlist.
			addSongsCount = mDBManager.addMusicToPlaylist(SavedDBId, SavedDBId, GetSongs().toArray(new DlnaAudio[0]));
			if (addSongsCount == GetSongs().size()) {

				LastModify = SetLastModify;

				mDBManager.setPlaylistInfo(SavedDBId, Name, LastModify);

				return true;
			}
			else {
				L.e(TAG, "Add music to new playlist fail, addedCount = " + addSongsCount);
			}
		}
		else {
			L.e(TAG, "Add new playlist fail");
		}

		return false;
	}

	public boolean DeleteFromDB() {
		try {
			if (SavedDBId != -1) {
				L.d(TAG, "deletePlaylist :" + SavedDBId );
				mDBManager.deletePlaylist(SavedDBId);

				// The id is cleared only after the delete returns. An exception leaves it set and
				// returns false.
				SavedDBId = -1;
			}
		} catch (Exception e) {
			L.d(TAG, "DeleteFromDB Excpetion = " + e);
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean SetName(String NewPlayListName) {
		Name = NewPlayListName;

		if (SavedDBId != -1) {
			return mDBManager.setPlaylistInfo(SavedDBId, Name, LastModify);
		}

		return false;
	}

	public boolean AddSongsToDB(ArrayList<DlnaAudio> NewSongs) {		
		int addSongsCount;

		L.d(TAG,"AddSongsToDB id = "+SavedDBId+",NewSongs.size = "+NewSongs.size());
		if (SavedDBId != -1) {
			mDBManager.setPlaylistInfo(SavedDBId, Name, LastModify);

			long prevId = SavedDBId;
			// New songs are chained after the last song in the list. When the list is empty, they
			// are chained after the playlist id.
			if (GetSongs().size() != 0) {
			    DlnaAudio song = GetSongs().get(GetSongs().size() - 1);
			    prevId = song.getDbId();
			}

			addSongsCount = mDBManager.addMusicToPlaylist(SavedDBId, prevId, NewSongs.toArray(new DlnaAudio[0]));
			if (addSongsCount != NewSongs.size()) {
				L.e(TAG,"AddSongsToDB fail! addedCount = " + addSongsCount);
				return false;
			}
			
			L.d(TAG,"AddSongsToDB complete");
				
			// The in-memory list is extended only when every song was added to the database.
			GetSongs().addAll(NewSongs);
		}

		return true;
	}

	public boolean DeleteSongsFromDB(ArrayList<DlnaAudio> DeleteSongs) {
		if (SavedDBId != -1) {
			mDBManager.setPlaylistInfo(SavedDBId, Name, LastModify);
			mDBManager.deleteMusicFromPlaylist(SavedDBId, DeleteSongs.toArray(new DlnaAudio[0]));
			GetSongs().removeAll(DeleteSongs);
		}

		return true;
	}

	public boolean MoveSongsInDB(int fromPos, int toPos) {
		L.d(TAG,"MoveSongsInDB from "+fromPos+" to "+toPos);		
		if (SavedDBId != -1) {
			mDBManager.setPlaylistInfo(SavedDBId, Name, LastModify);

			// The previous id is picked from the list before the song is removed. For [A,B,C,D],
			// moving 1 to 3 links B after D and gives [A,C,D,B]. Moving 3 to 1 links D after A and
			// gives [A,D,B,C].
			long songId = GetSongs().get(fromPos).getDbId();
			long prevId;
			if(toPos == 0) {
				prevId = SavedDBId;
			} else if(toPos > fromPos) {
				prevId = GetSongs().get(toPos).getDbId();
			} else {
				prevId = GetSongs().get(toPos-1).getDbId();
			}
			mDBManager.moveMusicInPlaylist(SavedDBId, songId, prevId);
			
			GetSongs().add(toPos,GetSongs().remove(fromPos));						
		}
		
		L.d(TAG,"MoveSongsInDB complete!");		
		return true;
	}
	
	public boolean MoveSongsInList(int fromPos, int toPos) {
		L.d(TAG,"MoveSongsInDB from "+fromPos+" to "+toPos);
		if (SavedDBId != -1) {
			ArrayList<DlnaAudio> songs = GetSongs();
			songs.add(toPos, songs.remove(fromPos));
			long prevId = SavedDBId;
			// Walks the new order and records each song's expected previous id, or -1 when its
			// stored link is already right.
			for (DlnaAudio song : songs) {
				long currentId = song.getDbId();
				if (song.getPreviousId() != prevId) {
					song.setModifiedPreviousId(prevId);
					L.i(TAG, "audio dbId: " + currentId + ", previousId set to " + prevId);
				} else {
					song.setModifiedPreviousId(-1);  // no change
				}
				prevId = song.getDbId();
			}
		}
		
		return true;
	}
	
	/**
	 * Sends only the staged songs to the database and returns how many there were.
	 */
	public int applyUnsavedReorderAction() {
		int count = 0;
		ArrayList<DlnaAudio> songsNeedUpdate = new ArrayList<DlnaAudio>();
		if (SavedDBId != -1) {
			ArrayList<DlnaAudio> songs = GetSongs();
			for (DlnaAudio song : songs) {
				if (song.getModifiedPreviousId() != -1) {
					count++;
					songsNeedUpdate.add(song);
				}
			}
			
			mDBManager.updateSongsPrevIdInPlaylist(songsNeedUpdate);
			
			songsNeedUpdate.clear();
		}
		
		return count;
	}
	
	public boolean IsOrderChanged() {
		if (SavedDBId != -1) {
			ArrayList<DlnaAudio> songs = GetSongs();
			for (DlnaAudio song : songs) {
				if (song.getModifiedPreviousId() != -1) { 
					return true;
				}
			}
		}
	    return false;
	}
	
	public void UpdateLastModify() {
		// Truncates to whole seconds, so 1234567 ms becomes 1234000.
		LastModify = (long) Math.floor(System.currentTimeMillis() / 1000) * 1000;
		L.d(TAG, "UpdateLastModify = " + LastModify);
	}

	/**
	 * Empties the list in place, so mSongs stays non-null and GetSongs will not reload from the
	 * database.
	 */
	public void release(){
		if(mSongs != null){
			mSongs.clear();
		}
	}
}
