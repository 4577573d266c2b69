/*
 * Three public collections record scan progress. The sets drop duplicate paths, and the map keeps
 * one lastModified per directory path, with the latest put winning.
 */
package com.bravizo.lib.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the local file scan has already seen: matched file paths, fully walked directories and
 * their lastModified at that time, so a rescan skips unchanged directories.
 */
public class ScanCache {

    public Set<String> scannedFilePaths = new HashSet<>();
    public Set<String> scannedDirPaths = new HashSet<>();
    public Map<String, Long> dirLastModified = new HashMap<>();
}
