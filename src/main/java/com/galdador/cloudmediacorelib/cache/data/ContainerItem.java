package com.galdador.cloudmediacorelib.cache.data;

public class ContainerItem {
	private Object mIndex;
	private boolean mIsContainer = false;
	
	// Position-based items use an Integer id, the others a Long id; both start invalid.
	public ContainerItem(boolean bIndex) {
		if(!bIndex){
			setId(new Long(-1L));
		}else{
			setId(new Integer(-1));
		}
	}
	
	public boolean isContainer(){
		return mIsContainer;
	}
	
	public void setContainer(boolean bSet){
		mIsContainer = bSet;
	}
	
	public void setId(Object object){
		mIndex = object;
	}
	
	/**
	 * Holds an Integer or a Long depending on the constructor flag, so callers must cast to the
	 * matching type.
	 */
	public Object getId(){
		return mIndex;
	}
}
