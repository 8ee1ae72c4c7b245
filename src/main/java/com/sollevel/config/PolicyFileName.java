package com.sollevel.config;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * File naming convention: 
 * $baseName.$extension
 * where $baseName is of the form "GlobalCMPolicy".
 * Prefixes or suffixes are not parsed.
 */
public class PolicyFileName {
    final String baseName;
    final String extension;
    
    public PolicyFileName(String baseName, String extension) {
        this.baseName = baseName;
        this.extension = extension;
    }
    
    /**
     * @return joins baseName and extension with a '.' character, as for any filename
     */
    static public String combine(String baseName, String extension) {
        return baseName +"."+extension;
    }

    /**
     * @return the file name with a lower case and an upper case extension, in that order
     */
    public List<String> getFileNamesWithVariedExtn() {
        List<String> fnames = new LinkedList<String>();
        // Locale.US keeps case mapping independent of the device locale.
        fnames.add(combine(baseName, extension.toLowerCase(Locale.US)));
        fnames.add(combine(baseName, extension.toUpperCase(Locale.US)));
        return fnames;
    }
    
    /** @return baseName.extension */
    public String getFullFilename() {
        return combine(baseName, extension);
    }
    
    /** returns File instance for first full-path matches; if no match, null */
    public File searchIgnoringExtnCase(String dirname) {
        for (String fname : getFileNamesWithVariedExtn()) {
            File f = new File(dirname, fname);
            if (f.exists())
                return f;
        }
        
        return null;
    }  
    
    @Override
    public String toString() {
        return getFullFilename();
    }
}
