/*
 * Reads and writes the desc.txt of a boot animation zip: a header of width, height and fps, then
 * one line per part with type, loops, pause, folder and an optional colour. parse fills the header
 * and one Frame per part line, then lists each part's non-directory entries under its folder,
 * sorted by name. toDescText turns the fields back into that text, and getBackgroundHex derives an
 * ARGB hex string from the first part's colour.
 */
package com.jrummyapps.bootanimations.models;

import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.bootanimations.exceptions.BootAnimationException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BootAnimationDesc {

    public int width;
    public int height;
    public int fps;
    public Frame[] frames;

    /**
     * Requires frames to be set; width 1080, height 1920, fps 30 and one part p 1 0 part0 give the
     * two lines "1080 1920 30" and "p 1 0 part0", each ending in a newline.
     */
    public String toDescText() {
        StringBuilder b = new StringBuilder();
        b.append(width).append(' ').append(height).append(' ').append(fps);
        for (Frame frame : frames) {
            b.append('\n').append(frame.type).append(' ').append(frame.loops).append(' ')
                    .append(frame.pause).append(' ').append(frame.folder);
            if (frame.color != null) {
                b.append(' ').append(frame.color);
            }
        }
        b.append('\n');
        return b.toString();
    }

    @SuppressWarnings("WeakerAccess")
    public String getBackgroundHex() {
        try {
            if (frames != null && frames.length > 0 && frames[0].color != null) {
                return "#" + Integer.toHexString(android.graphics.Color.parseColor(frames[0].color));
            }
        } catch (Exception ignore) {
        }
        return '#' + Integer.toHexString(android.graphics.Color.BLACK);
    }

    public static BootAnimationDesc parse(ZipFile zipFile) throws BootAnimationException {
        BootAnimationDesc desc = new BootAnimationDesc();

        BufferedReader reader = null;
        try {
            ZipEntry descEntry = zipFile.getEntry("desc.txt");
            InputStream descStream = zipFile.getInputStream(descEntry);

            reader = new BufferedReader(new InputStreamReader(descStream));
            // The first line must hold at least three whitespace-separated integers; a missing
            // desc.txt, empty file, leading space or bad number throws inside the try and is
            // rewrapped.
            String[] split = reader.readLine().split("\\s+");
            desc.width = Integer.parseInt(split[0]);
            desc.height = Integer.parseInt(split[1]);
            desc.fps = Integer.parseInt(split[2]);

            List<Frame> frameList = new LinkedList<>();
            String line = reader.readLine();
            while (line != null) {
                split = line.split("\\s+");
                // Lines with fewer than four tokens, such as blank ones, are skipped; "p 0 10
                // part1 #000000" gives type p, loops 0, pause 10, folder part1 and colour #000000.
                if (split.length >= 4) {
                    Frame frame = new Frame();
                    frame.type = split[0].charAt(0);
                    frame.loops = Integer.parseInt(split[1]);
                    frame.pause = Integer.parseInt(split[2]);
                    frame.folder = split[3];
                    frame.color = split.length >= 5 ? split[4] : null;
                    frameList.add(frame);
                }
                line = reader.readLine();
            }

            desc.frames = frameList.toArray(new Frame[frameList.size()]);
            reader.close();
        } catch (Exception e) {
            throw new BootAnimationException("Error parsing desc.txt", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }

        for (Frame frame : desc.frames) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Only entries under the folder itself, so "part1" does not collect entries
                // under "part10/".
                if (!entry.isDirectory() && entry.getName().startsWith(frame.folder + "/")) {
                    frame.files.add(entry.getName());
                }
            }
            // The sort is lexicographic, so frame order relies on zero padding: part0/10.png comes
            // before part0/2.png.
            Collections.sort(frame.files);
        }

        return desc;
    }

    public static class Frame {

        public char type;
        public int loops;
        public int pause;
        public String folder;
        public String color;

        public final List<String> files = new ArrayList<>();
    }

}
