package com.nostra13.universalimageloader.cache.disc.naming;

/**
 * Names image file as hash code of the last path segment of image URI
 *
 */
public class HashCodeFileNameGenerator implements FileNameGenerator {
    
	@Override
	public String generate(String imageUri) {
		// Without a slash, the index becomes 0 and the whole URI is hashed.
		String filename = imageUri.substring(imageUri.lastIndexOf("/")+1,imageUri.length());
		// Names can be negative, and URIs sharing a last segment collide.
		return String.valueOf(filename.hashCode());
	}

}
