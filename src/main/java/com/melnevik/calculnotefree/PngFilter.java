/*
 * Accepts a directory entry when its name ends in "png"; accept reads only the name.
 */
package com.melnevik.calculnotefree;

import java.io.File;
import java.io.FilenameFilter;

class PngFilter implements FilenameFilter{
	final ThumbnailShelfView shelf;
	
	PngFilter(ThumbnailShelfView shelf){
		this.shelf = shelf;
	}
	
	@Override
	public boolean accept(File dir, String name) {  
		return name.endsWith("png");  
	}  		

}
