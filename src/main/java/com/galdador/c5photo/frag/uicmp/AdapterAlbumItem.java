/*
 * Holds one album's media entries for an image-loading list and fills them from database cursors
 * in pages. createChildList sizes photoList to photoCount plus videoCount, padding with null slots
 * that loadChild later replaces with parsed items. When the last needed pass finishes, loadChild
 * copies the first entry's identity and thumbnail onto the album. The counts must therefore be
 * set, through updateChildCacheCount, before loadChild writes positions. The class also keeps a
 * recipient set and orders albums by flag, then by name.
 */
package com.galdador.c5photo.frag.uicmp;

import android.database.Cursor;

import com.galdador.c5photo.util.DataManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudmediacorelib.utility.ProgressLoadingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AdapterAlbumItem extends AdapterItem
{
	public ArrayList<AdapterPhotoItem> photoList;
	public OnShareLoadChildrenListener OnShareChildrenLoaded;
	public ArrayList<AdapterPhotoItem> orgPhotoList;
	public String storedThumbName;
	private String mThumbPath;
	
	public int photoCount;
	public int videoCount;
	public int pinCount;
	public boolean loadPhoto = false;
	public boolean loadVideo = false;
	public int flag;
	private HashMap<String, String> recipientMap = new HashMap<String, String>();
	
	public int mIsDeleted = 0;

	
	public void updatePined()
	{
		// Only status 8 marks the album as pinned; any other value clears pined.
		pined = status == 8;
	}
	
	@Override
	public ArrayList<? extends ImageDLItem> getChildList()
	{
		return photoList;
	}

	
	@Override
	public boolean isLoadChildComplete()
	{
		boolean loadComplete = false;
		
		if(photoList != null)
		{
			int validCount = 0;
			int leng = photoList.size();
			for(int i = 0; i < leng; i ++)
			{
				if(photoList.get(i) != null)
				{
					validCount ++;
				}
			}
			
			// Complete only when no slot is null; e.g. 5 slots with 2 nulls and counts 3+2 gives 3
			// != 5, so false. An empty album counts as complete only when flag is 0.
			if(validCount == photoCount + videoCount)
			{
				if(validCount == 0)
				{
					if(flag == 0)
					{
						loadComplete = true;
					}
				}
				else
				{
					loadComplete = true;
				}
			}
			
		}
		
		return loadComplete;
	}
	
	@Override
	public ImageDLItem getCoverItem()
	{
		ImageDLItem item = null;
		
		// The cover is whatever sits at index 0, which may still be a null placeholder.
		if(photoList != null && photoList.size() > 0)
		{
			item = photoList.get(0);
		}
		
		return item;
	}

	
	@Override
	public ArrayList<AdapterPhotoItem> createChildList()
	{
		if(photoList == null)
		{
			photoList = new ArrayList<AdapterPhotoItem>();
		}
		
		// Trims from the end or pads with nulls so the size equals getChildCount; e.g. 7 entries
		// with counts 4+1 removes indices 6 and 5.
		int size = photoList.size();
		if(size > getChildCount())
		{
			int leng = getChildCount();
			
			for(int i = size - 1; i >= leng; i --)
			{
				photoList.remove(i);
			}
		}
		else
		{
			int leng = getChildCount();
			for(int i = size; i < leng; i ++)
			{
				photoList.add(null);
			}
		}
		return photoList;
	}
	
	@Override
	public boolean isLoadAlbumComplete()
	{
		// Albums with a nonzero flag need only the photo pass, while flag 0 needs both the photo
		// and the video pass.
		return loadPhoto && (loadVideo || flag != 0);
	}
	
	@Override
	public ArrayList<? extends ImageDLItem> loadChild(Cursor crsr, ProgressLoadingHelper.FetchRequest request, String proxyAgentServerId, int proxyAgentPort)
	{
		ArrayList<AdapterPhotoItem> itemList = new ArrayList<AdapterPhotoItem>();
		if(crsr != null && request != null)
		{
			boolean moveToCurrent;
			
			try
			{
				// pos stays -1 when the cursor cannot be positioned, so the loop below writes
				// nothing.
				int pos = -1;
				if(flag == 0)
				{
					if(crsr.moveToFirst() == true)
					{
						// The local photo pass writes from request.startPos; other passes start at
						// the first unfilled slot and report it back in request.startPos, and a
						// full list gives -1 and writes nothing.
						if(request.projection == DataManager.PROJECTION_LOCAL_PHOTO)
						{
							pos = request.startPos;
						}
						else
						{
							pos = photoList.indexOf(null);
							request.startPos = pos;
						}
					}
				}
				else
				{
					// With a nonzero flag, the cursor row index and the list index are the same
					// position.
					if(crsr.moveToPosition(request.startPos) == true)
					{
						pos = request.startPos;
					}
				}
				
				// Writes at most queryCount items, e.g. pos 20 and queryCount 10 fills slots 20 to
				// 29, stopping earlier when the cursor runs out; the do-while still writes one
				// item when queryCount is 0.
				int endPos = pos + request.queryCount;
				do
				{
					if(pos >= 0)
					{
						AdapterPhotoItem item;
						if(request.source == 2)
						{
							item = DataManager.parsePhoto(crsr, proxyAgentServerId, proxyAgentPort);
						}
						else if(request.projection ==  DataManager.PROJECTION_LOCAL_PHOTO)
						{
							item = DataManager.parseLocalPhoto(crsr);
						}
						else
						{
							item = DataManager.parseLocalVideo(crsr);
						}
						
						item.parent = this;
						photoList.set(pos, item);
						itemList.add(item);						
						
						pos ++;
						
						if(pos < endPos)
						{
							moveToCurrent = crsr.moveToNext();
						}
						else
						{
							moveToCurrent = false;
						}
						
					}
					else
					{
						moveToCurrent = false;
					}
					
				}
				while(moveToCurrent);
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The cursor is closed here only for action 3; otherwise it stays open after this
				// call.
				if(request.action == 3)
				{
					crsr.close();
				}
			}
			
			if(flag == 0)
			{
				// Only flag 0 albums are re-sorted, since for other albums slot indices must keep
				// matching cursor positions used as startPos.
				Collections.sort(photoList, new AdapterPhotoItem.PhotoDateComparator("datetaken DESC, LOWER(title) ASC".equals(request.orderBy)));
			}
			
			if(!isLoadAlbumComplete())
			{
				// The cover is taken from the freshly sorted list before the pass flags change.
				AdapterPhotoItem coverItem = (AdapterPhotoItem)getCoverItem();
				
				// is loading completed
				if(source == 1)
				{
					if(request.projection ==  DataManager.PROJECTION_LOCAL_VIDEO)
					{
						loadVideo = true;
					}
					if(request.projection ==  DataManager.PROJECTION_LOCAL_PHOTO)
					{
						loadPhoto = true;
					}
				}
				else
				{
					loadPhoto = true;
				}
				
				// take the cover item's data once the album is fully loaded
				if(isLoadAlbumComplete())
				{
					if(coverItem != null)
					{
						// refreshType becomes 2 when id, thumbnail URL (case-insensitive, two
						// nulls equal) or orientation differ from the cover; an album with no
						// cover is always marked.
						if(!(this.id == coverItem.id && AlbumComparator.stringCompare(coverItem.thumbUrl, this.thumbUrl) == 0 && coverItem.orientation == this.orientation))
						{
							this.refreshType = 2;
						}
						
						objectId = coverItem.objectId;
						thumbUrl = coverItem.thumbUrl;
						id = coverItem.id;
						orientation = coverItem.orientation;
						mediaType = coverItem.mediaType;
					}
					else
					{
						this.refreshType = 2;
						objectId = null;
						thumbUrl = null;
						id = 0;
						orientation = 0;
					}
				}
			}

		}
		return itemList;
	}
	
	@Override
	public int getChildCount()
	{
		return photoCount + videoCount;
	}

	@Override
	public boolean updateChildCacheCount(int newSize, boolean isCamearVideo)
	{
		boolean hasChange = false;
		// oldSize is captured before any clear so the change check compares against the previous
		// length.
		int oldSize = photoList == null ? 0 : photoList.size();
		
		if(isCamearVideo)
		{
			videoCount = newSize; 
		}
		else
		{
			// For source 2 a changed total replaces the split with all photos; an unchanged total
			// keeps the existing photo and video counts.
			if(source == 2)
			{
				if(photoCount + videoCount != newSize)
				{
					photoCount = newSize;
					videoCount = 0;
				}
			}
			else
			{
				photoCount = newSize;
				// Clearing the list makes createChildList rebuild every slot as null, so all items
				// load again.
				if(flag == 0)
				{
					if(photoList != null)
					{
						photoList.clear();
					}
				}
			}
		}
		
		// E.g. 10 old entries and a new total of 12 gives true.
		hasChange = ((photoList == null) || (oldSize !=  (photoCount + videoCount)));
		
		createChildList();
		return hasChange;
	}

	@Override
	public void updateChildCacheCount()
	{
		int pCount = 0;
		int vCount = 0;
		// Needs a non-null photoList with no null slots; mediaType 2 counts as video, anything
		// else as photo.
		for(AdapterPhotoItem child : photoList)
		{
			if(child.mediaType == 2)
			{
				vCount ++;
			}
			else
			{
				pCount ++;
			}
		}
		
		photoCount = pCount;
		videoCount = vCount;
		createChildList();
	}

	@Override
	public void resetAlbum()
	{
		// photoList is left as is; only counts and pass flags reset, so both passes run again.
		size = 0;
		photoCount = 0;
		videoCount = 0;
		loadPhoto = false;
		loadVideo = false;
		shareAlbumId = "";
		sharerEmail = "";

	}
	
	/** get recipient list for folders */
	public List<String> getRecipientList()
	{
		// Keys and values hold the same email, so the map acts as a set.
		List<String> list = new ArrayList<String>(recipientMap.values());
		
		return list;
	}
	
	/** set recipient list for folders, if there is any change return true , else return false */
	public boolean setRecipientList(List<String> recipientList)
	{
		boolean isChanged = false;
		
		// Adds new emails, then removes any not in the argument; duplicates in the argument
		// collapse to one entry.
		for(String email : recipientList)
		{
			if(!recipientMap.containsKey(email))
			{
				recipientMap.put(email, email);
				
				isChanged = true;
			}
		}
		
		// Iterates a copy so entries can be removed from the map without disturbing the loop.
		List<String> tempList = new ArrayList<String>(recipientMap.values());
		for(String email : tempList)
		{
			if(!recipientList.contains(email))
			{
				recipientMap.remove(email);
				
				isChanged = true;
			}
		}
		
		return isChanged;
	}

	   
	public static interface OnShareLoadChildrenListener
	{
        public void onLoadFinished(ArrayList<AdapterPhotoItem> list);
	}
	
	public static class AlbumComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object lhs, Object rhs)
		{
			AdapterAlbumItem l = (AdapterAlbumItem)lhs;
			AdapterAlbumItem r = (AdapterAlbumItem)rhs;
			
			// Lower flag sorts first; equal flags fall back to a case-insensitive name order.
			if(l.flag < r.flag)
			{
				return -1;
			}
			else if(l.flag > r.flag)
			{
				return 1;
			}
			else
			{
				return stringCompare(l.name, r.name);
			}
		}

        public static int stringCompare(String lhs, String rhs)
        {
            // A null sorts before any string, and two nulls compare equal.
            int result;
            if(lhs != null && rhs != null)
            {
                result = lhs.compareToIgnoreCase(rhs);
            }
            else if(lhs == null && rhs != null)
            {
                result = -1;
            }
            else if(lhs != null && rhs == null)
            {
                result = 1;
            }
            else
            {
                result = 0;
            }
            return result;
        }
	}

    @Override
    public void decideThumbnail()
    {
        List<AdapterPhotoItem> photosList = orgPhotoList;
        // Sorts orgPhotoList in place, then takes the first entry with a non-empty thumbUrl; e.g.
        // componentId abc gives storedThumbName abc.jpg. If none qualifies, the album fields stay
        // unchanged.
        if(photosList != null && photosList.size() != 0)
        {
            Collections.sort(photosList, new AdapterPhotoItem.PhotoDateComparator(true));
            for (int i = 0; i < photosList.size(); i++)
            {
                if(photosList.get(i).thumbUrl !=null  && !photosList.get(i).thumbUrl.isEmpty())
                {
                    thumbUrl = photosList.get(i).thumbUrl;
                    storedThumbName = photosList.get(i).componentId+ ".jpg";
                    orientation = photosList.get(i).orientation;
                    componentId = photosList.get(i).componentId;
                    break;
                }
            }
        }
    }

}
