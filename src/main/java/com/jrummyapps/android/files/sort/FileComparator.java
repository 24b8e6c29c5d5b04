/*
 * Orders FileProxy entries by name, modification time, size or extension, each ascending or
 * reversed, and compares names in natural order through NaturalOrder. The static sort builds a
 * configured comparator and hands it to Collections.sort, which is stable, so entries the
 * comparator calls equal keep their input order. When directoriesFirst is set, any directory
 * precedes any file before the sort mode is looked at. The size and extension modes also put
 * directories first on their own.
 */
package com.jrummyapps.android.files.sort;

import com.jrummyapps.android.files.FileProxy;
import com.jrummyapps.android.util.FileUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Raw Comparator: compare casts both arguments to FileProxy, so sorting any other element type
 * throws ClassCastException.
 */
public class FileComparator implements Comparator {

    /**
     * Sort mode 0 to 7, where even values ascend and odd ones reverse. Any other value falls back
     * to name order.
     */
    public int sortBy = 0;
    public boolean directoriesFirst = true;

    public static void sort(List<? extends FileProxy> list, int sortType, boolean directoriesFirst) {
        FileComparator fileComparator = new FileComparator()
                .setSortMode(sortType)
                .setDirectoriesFirst(directoriesFirst);
        Collections.sort(list, fileComparator);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((FileProxy) o1, (FileProxy) o2);
    }

    public int compareFiles(FileProxy o1, FileProxy o2) {
        if (directoriesFirst) {
            boolean isDirectory1 = o1.isDirectory();
            boolean isDirectory2 = o2.isDirectory();
            // True only when exactly one of the two is a directory; two directories or two files
            // go on to the sort mode. A directory "b" against a file "a" returns -1, so "b" comes
            // first.
            if ((isDirectory1 || isDirectory2) && !(isDirectory1 && isDirectory2)) {
                return isDirectory1 ? -1 : 1;
            }
        }

        switch (sortBy) {
            case 0: // name
                return NaturalOrder.compare(o1.getName(), o2.getName());

            case 1: // name, reversed
                return NaturalOrder.compare(o2.getName(), o1.getName());

            case 2: // last modified
                // Ascending timestamps put older entries first, and equal times compare as 0.
                if (o1.lastModified() > o2.lastModified()) {
                    return 1;
                } else if (o1.lastModified() < o2.lastModified()) {
                    return -1;
                } else {
                    return 0;
                }

            case 3: // last modified, reversed
                if (o1.lastModified() < o2.lastModified()) {
                    return 1;
                } else if (o1.lastModified() > o2.lastModified()) {
                    return -1;
                } else {
                    return 0;
                }

            case 4: // size
                // Two directories are ordered by name ascending in both size modes, and a directory
                // comes before a file even when directoriesFirst is false.
                if (o1.isDirectory() && o2.isDirectory()) {
                    return NaturalOrder.compare(o1.getName(), o2.getName());
                } else if (o1.isDirectory() != o2.isDirectory()) {
                    return o1.isDirectory() ? -1 : 1;
                }
                long length1 = o1.length();
                long length2 = o2.length();
                if (length1 > length2) {
                    return 1;
                } else if (length1 < length2) {
                    return -1;
                } else {
                    // Equal sizes fall back to name order here. The reversed mode below returns 0
                    // instead, leaving equal sizes in input order.
                    return NaturalOrder.compare(o1.getName(), o2.getName());
                }

            case 5: // size, reversed
                if (o1.isDirectory() && o2.isDirectory()) {
                    return NaturalOrder.compare(o1.getName(), o2.getName());
                } else if (o1.isDirectory() != o2.isDirectory()) {
                    return o1.isDirectory() ? -1 : 1;
                }
                length1 = o1.length();
                length2 = o2.length();
                if (length1 < length2) {
                    return 1;
                } else if (length1 > length2) {
                    return -1;
                } else {
                    return 0;
                }

            case 6: // extension
                // Directories go before files in both extension modes, even with directoriesFirst
                // off. Two directories are also compared by the extension of their names, not by
                // full name.
                if (o2.isDirectory() && !o1.isDirectory()) {
                    return 1;
                } else if (o1.isDirectory() && !o2.isDirectory()) {
                    return -1;
                } else {
                    String extension1 = FileUtils.getExtension(o1.getName());
                    String extension2 = FileUtils.getExtension(o2.getName());
                    // There is no name tie-break, so files with the same extension compare as 0
                    // and keep their input order.
                    return NaturalOrder.compare(extension1, extension2);
                }

            case 7: // extension, reversed
                if (o2.isDirectory() && !o1.isDirectory()) {
                    return 1;
                } else if (o1.isDirectory() && !o2.isDirectory()) {
                    return -1;
                } else {
                    String extension1 = FileUtils.getExtension(o1.getName());
                    String extension2 = FileUtils.getExtension(o2.getName());
                    // Only the extension order is reversed; directories still come first.
                    return NaturalOrder.compare(extension2, extension1);
                }

            default:
                // Unknown modes sort like mode 0.
                return NaturalOrder.compare(o1.getName(), o2.getName());
        }
    }

    /**
     * Returns this so the setters can be chained, as sort does.
     */
    public FileComparator setSortMode(int sortBy) {
        this.sortBy = sortBy;
        return this;
    }

    public FileComparator setDirectoriesFirst(boolean directoriesFirst) {
        this.directoriesFirst = directoriesFirst;
        return this;
    }
}
