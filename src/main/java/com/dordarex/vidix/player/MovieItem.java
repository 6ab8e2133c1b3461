/*
 * One playlist entry: the remote URL it is downloaded from, the file name given by the playlist,
 * and the local file it is saved to and played from.
 */
package com.dordarex.vidix.player;

import java.io.File;

public class MovieItem {
    public final String url;
    public final String fileName;
    public File file;

    public MovieItem(String url, String fileName, File localFile) {
        this.url = url;
        this.fileName = fileName;
        this.file = localFile;
    }
}
