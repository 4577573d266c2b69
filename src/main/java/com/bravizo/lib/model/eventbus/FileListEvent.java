/*
 * Keeps the given File list by reference and returns that same list from getFiles.
 */
package com.bravizo.lib.model.eventbus;

import java.io.File;
import java.util.List;

public class FileListEvent {
    List<File> files;
    public FileListEvent(List<File> list){
        files=list;
    }
    public List<File> getFiles(){
        return files;
    }
}
