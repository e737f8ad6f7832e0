/*
 * Adds a container flag, format, count and background view to the base list entry, and sorts such
 * entries by name.
 */
package com.galdador.c5photo.frag.uicmp;

import android.widget.ImageView;

import java.util.Comparator;

public class AdapterDlnaItem extends AdapterItem
{
	public boolean isContainer;
	public String format;
	public int count;
	public ImageView imageBackground;
	
	public static class TitleComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object lhs, Object rhs)
		{
			AdapterDlnaItem  l = (AdapterDlnaItem)lhs;
			AdapterDlnaItem r = (AdapterDlnaItem)rhs;
			
			// Case-insensitive name order with null names first and two nulls equal, the same rule
			// as AlbumComparator.stringCompare.
			if(l.name != null && r.name != null)
			{
				return l.name.compareToIgnoreCase(r.name);
			}
			else if(l.name == null && r.name != null)
			{
				return -1;
			}
			else if(l.name != null && r.name == null)
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
	}
}
