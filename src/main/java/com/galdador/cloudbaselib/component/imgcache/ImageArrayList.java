package com.galdador.cloudbaselib.component.imgcache;

import java.util.ArrayList;

/**
 * List of items backing an adapter. clear() also frees the thumbnails of the items it drops;
 * clearWithoutCleanBitmap() empties the list and leaves them, for items that are added back.
 */
public class ImageArrayList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    public ImageArrayList() {
        super();
    }

    @Override
    public void clear() {
        for (T element : this) {
            if (element instanceof ImageDLItem) {
                ImageDLItem.cleanBitmap((ImageDLItem) element);
            }
        }
        super.clear();
    }

    public void clearWithoutCleanBitmap() {
        super.clear();
    }
}
