/*
 * Holds a menu entry's title and enabled flag, set once by the constructor and then only read.
 */
package com.galdador.c5photo.frag.uicmp;

class MenuListItem
{
	private String m_Title                 = null;
	private boolean m_Enabled            = true;	

    public MenuListItem( String title, boolean enable )
    {
    	m_Title         = title;
    	m_Enabled       = enable;
    }   
   
    public String getTitle( ) 
    {
    	return m_Title;
    }

    public boolean getEnabled( ) 
    {
    	return m_Enabled;
    }	
}
