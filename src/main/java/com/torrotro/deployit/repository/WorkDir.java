/*
 * Names files inside one folder: newFile joins the name onto the folder with java.io.File and
 * wraps the result in an OverthereFile.
 */
package com.torrotro.deployit.repository;

import com.torrotro.overthere.OverthereFile;

import java.io.File;

/**
 * The folder that downloaded files go into.
 */
public class WorkDir {
    private final File folder;

    public WorkDir(File folder) {
        this.folder = folder;
    }

    public OverthereFile newFile(String name) {
        return new OverthereFile(new File(folder, name));
    }
}
