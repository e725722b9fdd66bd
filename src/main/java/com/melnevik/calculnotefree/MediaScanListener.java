/*
 * Callback for a one-file media scan: once the owner's scanner connects it scans the stored path,
 * and when that scan completes it disconnects whichever scanner the owner holds at that moment.
 */
package com.melnevik.calculnotefree;

import android.media.MediaScannerConnection;
import android.net.Uri;

class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
	
	final PageStorage owner;
    private final String path;
    
    MediaScanListener(PageStorage owner, String path) {
        this.owner = owner;
        this.path = path;
    }
    
    @Override
    public void onMediaScannerConnected() {
        owner.scanner.scanFile(path, null);
    }
 
    @Override
    public void onScanCompleted(String path, Uri uri) {
        owner.scanner.disconnect();
    }
}
