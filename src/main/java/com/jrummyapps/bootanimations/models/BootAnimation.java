/*
 * Holds one boot animation's metadata, mapped from snake_case JSON keys through its SerializedName
 * annotations or built by from() out of a zip on the device, and passed between components as a
 * Parcelable. URL getters build remote addresses from md5, or from giphyId when set, while file
 * getters resolve names inside a per-md5 folder under the download directory read from Settings.
 * The transient local, favorite, path and thumbnailUrl fields are skipped by Gson but still travel
 * through the Parcel, and path and thumbnailUrl redirect getZip, getThumbnailUrl and getFrameUrl
 * to the on-device copy. equals and hashCode cover the same eighteen catalog fields.
 */
package com.jrummyapps.bootanimations.models;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.jrummyapps.android.files.FileType;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.prefs.Settings;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.bootanimations.exceptions.BootAnimationException;
import com.jrummyapps.bootanimations.utils.BootAnimationPaths;
import com.jrummyapps.bootanimations.utils.BootAnimationUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keep stops the shrinker from renaming or removing members, which the reflective JSON mapping and
 * the CREATOR field rely on.
 */
@Keep
public class BootAnimation implements Parcelable {

    /**
     * Transient keeps these out of the JSON mapping; from() sets local for zips read on the
     * device, and it makes getFrameUrl return the thumbnail URL.
     */
    private transient boolean local;
    private transient boolean favorite;
    /**
     * Absolute path of an on-device zip; when set, getZip returns it instead of the download
     * location, and isBackup tests it against the backup directory.
     */
    private transient String path;

    public String author;
    /**
     * Boxed types stay null when the JSON lacks a key, and equals, hashCode and the Parcel all
     * carry that null as a value.
     */
    public Long id;
    @SerializedName("anim_id") public Integer animationId;
    public String name;
    public String category;
    public String[] tags;
    public String md5;
    public Long size;
    @SerializedName("image_count") public Integer imageCount;
    @SerializedName("has_sound") public Boolean hasSound;
    @SerializedName("bg_color") public String backgroundColor;
    /**
     * For zips read by from() this is the size declared in desc.txt, while actualWidth and
     * actualHeight hold the decoded size of the largest image, which can differ.
     */
    public Integer width;
    public Integer height;
    @SerializedName("actual_width") public Integer actualWidth;
    @SerializedName("actual_height") public Integer actualHeight;
    public Integer fps;
    @SerializedName("image_suffix") public String imageSuffix;
    @SerializedName("download_count") public Long downloadCount;
    @SerializedName("date_added") public Long dateAdded;
    @SerializedName("youtube_id") public String youtubeId;
    @SerializedName("giphy_id") public String giphyId;
    /**
     * Overrides the computed remote thumbnail; from() stores here a zipentry: pseudo-URL naming
     * the zip and its largest image.
     */
    private transient String thumbnailUrl;

    public BootAnimation() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; readValue restores the boxed
     * fields including null, and the two booleans come back from single bytes.
     */
    protected BootAnimation(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        animationId = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        category = in.readString();
        tags = in.createStringArray();
        md5 = in.readString();
        size = (Long) in.readValue(Long.class.getClassLoader());
        imageCount = (Integer) in.readValue(Integer.class.getClassLoader());
        hasSound = (Boolean) in.readValue(Boolean.class.getClassLoader());
        backgroundColor = in.readString();
        width = (Integer) in.readValue(Integer.class.getClassLoader());
        height = (Integer) in.readValue(Integer.class.getClassLoader());
        actualWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        actualHeight = (Integer) in.readValue(Integer.class.getClassLoader());
        fps = (Integer) in.readValue(Integer.class.getClassLoader());
        imageSuffix = in.readString();
        downloadCount = (Long) in.readValue(Long.class.getClassLoader());
        dateAdded = (Long) in.readValue(Long.class.getClassLoader());
        thumbnailUrl = in.readString();
        local = in.readByte() == 1;
        favorite = in.readByte() == 1;
        path = in.readString();
        giphyId = in.readString();
        youtubeId = in.readString();
        author = in.readString();
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public LocalFile getApk() {
        return getFile("cyanogenmod.apk");
    }

    /**
     * Any exception from parsing, such as a malformed or null string, yields opaque black instead
     * of propagating.
     */
    public int getBackgroundColor() {
        try {
            return Color.parseColor(backgroundColor);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    public LocalFile getCompressedGif() {
        return getFile("animation_300w.gif");
    }

    /**
     * Uses the giphyId source when one is set, otherwise the animation_300w.gif file under this
     * animation's md5.
     */
    public String getCompressedGifUrl() {
        if (giphyId != null) {
            return String.format("http://media1.giphy.com/media/%s/200.gif", giphyId);
        } else {
            return String.format("http://dl.bootanims.example/bootanimations/%s/%s", md5, "animation_300w.gif");
        }
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII; 1080 and 1920 give "1080 x 1920", and a null side
     * prints as null.
     */
    public String getDimensions() {
        return String.format(Locale.ENGLISH, "%d x %d", width, height);
    }

    /**
     * Resolves to <setting or CACHE_DIR>/bootanimations/<md5>, reading the setting on every call
     * so a changed directory applies at once, e.g. parent /storage/anims and md5 abc give
     * /storage/anims/bootanimations/abc.
     */
    public LocalFile getDownloadDir() {
        String defaultDir = BootAnimationPaths.CACHE_DIR;
        String parent = Settings.getInstance().getString("bootanimation_download_directory", defaultDir);
        File dir = new File(parent, "bootanimations");
        return new LocalFile(dir, md5);
    }

    /**
     * Every local artifact (zip, gifs, apk, flashable zip, frame) sits directly in getDownloadDir,
     * so instances with equal md5 share the same files.
     */
    public LocalFile getFile(String name) {
        return new LocalFile(getDownloadDir(), name);
    }

    public LocalFile getFlashableZip() {
        return getFile("update.zip");
    }

    /**
     * The name comes from imageSuffix, so a null suffix yields frame.null.
     */
    public LocalFile getFrame() {
        return getFile(String.format(Locale.ENGLISH, "frame.%s", imageSuffix));
    }

    /**
     * Local animations reuse the thumbnail URL, which for zips read by from() points into the zip
     * itself; remote ones fetch frame.<imageSuffix> from the md5 folder.
     */
    public String getFrameUrl() {
        return isLocal() ? getThumbnailUrl() : String.format("http://dl.bootanims.example/bootanimations/%s/frame.%s", md5, imageSuffix);
    }

    public LocalFile getGif() {
        return getFile("animation.gif");
    }

    public String getGifUrl() {
        if (giphyId != null) {
            return String.format("http://i.giphy.com/%s.gif", giphyId);
        } else {
            return String.format("http://dl.bootanims.example/bootanimations/%s/%s", md5, "animation.gif");
        }
    }

    public String getThemeApkUrl() {
        return String.format("http://api.bootanims.example/api/?download&md5sum=%s&filename=%s", md5, "cyanogenmod.apk");
    }

    /**
     * Falls back to the cropped thumbnail in the md5 folder when no URL was set, with imageSuffix
     * supplying the extension.
     */
    public String getThumbnailUrl() {
        if (thumbnailUrl == null) {
            return String.format("http://dl.bootanims.example/bootanimations/%s/thumbnail-crop-256x256.%s", md5, imageSuffix);
        } else {
            return thumbnailUrl;
        }
    }

    public String getUpdateZipUrl() {
        return String.format("http://api.bootanims.example/api/?download&md5sum=%s&filename=%s", md5, "update.zip");
    }

    /**
     * A set path wins, so a local zip is used in place; otherwise the downloaded bootanimation.zip
     * location is returned.
     */
    public LocalFile getZip() {
        return path == null ? getFile("bootanimation.zip") : new LocalFile(path);
    }

    public String getZipUrl() {
        return String.format("http://api.bootanims.example/api/?download&md5sum=%s&filename=%s", md5, "bootanimation.zip");
    }

    /**
     * A plain prefix check on the absolute path; a null path, or one outside the backup directory,
     * is not a backup.
     */
    public boolean isBackup() {
        return path != null && path.startsWith(BootAnimationUtils.getBackupDirectory().absolutePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor exactly; a new field has to be added at the
        // same position in both.
        dest.writeValue(id);
        dest.writeValue(animationId);
        dest.writeString(name);
        dest.writeString(category);
        dest.writeStringArray(tags);
        dest.writeString(md5);
        dest.writeValue(size);
        dest.writeValue(imageCount);
        dest.writeValue(hasSound);
        dest.writeString(backgroundColor);
        dest.writeValue(width);
        dest.writeValue(height);
        dest.writeValue(actualWidth);
        dest.writeValue(actualHeight);
        dest.writeValue(fps);
        dest.writeString(imageSuffix);
        dest.writeValue(downloadCount);
        dest.writeValue(dateAdded);
        dest.writeString(thumbnailUrl);
        // Booleans travel as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (local ? 1 : 0));
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeString(path);
        dest.writeString(giphyId);
        dest.writeString(youtubeId);
        dest.writeString(author);
    }

    /**
     * Required by Parcelable so Android can rebuild instances and typed arrays from a Parcel.
     */
    public static final Creator<BootAnimation> CREATOR = new Creator<BootAnimation>() {
        @Override
        public BootAnimation createFromParcel(Parcel in) {
            return new BootAnimation(in);
        }

        @Override
        public BootAnimation[] newArray(int size) {
            return new BootAnimation[size];
        }
    };

    /**
     * Builds a local instance from a zip: reads desc.txt for declared size, fps and colour, hashes
     * the file for md5, counts bitmap entries and decodes the largest one's bounds. Any failure,
     * including a zip without bitmaps, reaches the caller as BootAnimationException, and the zip
     * is closed in finally.
     */
    public static BootAnimation from(LocalFile file) throws BootAnimationException {
        ZipFile zipFile = null;
        try {
            BootAnimation animation = new BootAnimation();
            zipFile = new ZipFile(file);
            BootAnimationDesc bootAnimationDesc = BootAnimationDesc.parse(zipFile);

            animation.width = bootAnimationDesc.width;
            // The actual size starts as the declared size and is replaced below once the largest
            // image is decoded.
            animation.actualWidth = bootAnimationDesc.width;

            animation.height = bootAnimationDesc.height;
            animation.actualHeight = bootAnimationDesc.height;

            animation.fps = bootAnimationDesc.fps;
            animation.backgroundColor = bootAnimationDesc.getBackgroundHex();

            animation.name = file.fileName;
            animation.size = file.length();
            animation.md5 = FileUtils.getMd5(file);
            animation.dateAdded = file.lastModified();
            // Sound is detected only by an entry named exactly audio.wav at the zip root.
            animation.hasSound = zipFile.getEntry("audio.wav") != null;
            animation.downloadCount = 0L;
            animation.imageCount = 0;
            // Catalog-only values get fixed values here: no downloads, an animationId of -1, and
            // an imageCount the loop below increments.
            animation.animationId = -1;
            animation.setLocal(true);
            // Setting the path makes getZip return this very file and lets isBackup check it.
            animation.setPath(file.absolutePath);

            ZipEntry largestImgEntry = null;
            long largestImgSize = 0;

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String entryName = zipEntry.getName();
                // Entries are classified by the extension of their base name; lastIndexOf gives -1
                // for root entries, so substring(0) keeps the whole name.
                int lastSlashInd = entryName.lastIndexOf("/");
                String fileName = entryName.substring(lastSlashInd + 1);
                FileType fileType = FileType.fromExtension(FileUtils.getExtension(fileName));

                if (fileType == FileType.BITMAP) {
                    // Keeps the entry with the greatest uncompressed size, and strict < keeps the
                    // earliest among equal sizes; bitmaps of 40000 then 55000 bytes leave the
                    // second as largest with imageCount 2.
                    if (largestImgEntry == null || largestImgSize < zipEntry.getSize()) {
                        largestImgEntry = zipEntry;
                        largestImgSize = zipEntry.getSize();
                    }
                    animation.imageCount++;
                }
            }

            if (largestImgEntry != null) {
                // Points the thumbnail at the largest image inside the zip, e.g.
                // zipentry:/storage/anim.zip:part0/0001.png.
                animation.setThumbnailUrl("zipentry:" + file.absolutePath + ":" + largestImgEntry.getName());
                animation.imageSuffix = FileUtils.getExtension(largestImgEntry.getName().substring(
                        largestImgEntry.getName().lastIndexOf("/") + 1
                ));

                InputStream largestFileInputStream = null;
                try {
                    largestFileInputStream = zipFile.getInputStream(largestImgEntry);
                    // Decode bounds from largest image file
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds only the header is read into outWidth and outHeight,
                    // and no pixel memory is allocated.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(largestFileInputStream, null, options);
                    animation.actualWidth = options.outWidth;
                    animation.actualHeight = options.outHeight;
                } finally {
                    IoUtils.closeQuietly(largestFileInputStream);
                }
            } else {
                // A zip with no bitmap entry is rejected, and this too reaches the caller wrapped
                // as BootAnimationException.
                throw new Exception("No frames found in the boot animation");
            }

            return animation;
        } catch (Exception e) {
            throw new BootAnimationException(e);
        } finally {
            IoUtils.closeQuietly(zipFile);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BootAnimation that = (BootAnimation) o;
        // Compares the same fields hashCode combines, with tags compared element by element;
        // author, youtubeId, giphyId and the transient fields are ignored, so a copy with another
        // path still equals its source.
        return !(id != null ? !id.equals(that.id) : that.id != null)
                && !(animationId != null ? !animationId.equals(that.animationId) : that.animationId != null)
                && !(name != null ? !name.equals(that.name) : that.name != null)
                && !(category != null ? !category.equals(that.category) : that.category != null)
                && Arrays.equals(tags, that.tags)
                && !(md5 != null ? !md5.equals(that.md5) : that.md5 != null)
                && !(size != null ? !size.equals(that.size) : that.size != null)
                && !(imageCount != null ? !imageCount.equals(that.imageCount) : that.imageCount != null)
                && !(hasSound != null ? !hasSound.equals(that.hasSound) : that.hasSound != null)
                && !(backgroundColor != null ? !backgroundColor.equals(that.backgroundColor) : that.backgroundColor != null)
                && !(width != null ? !width.equals(that.width) : that.width != null)
                && !(height != null ? !height.equals(that.height) : that.height != null)
                && !(actualWidth != null ? !actualWidth.equals(that.actualWidth) : that.actualWidth != null)
                && !(actualHeight != null ? !actualHeight.equals(that.actualHeight) : that.actualHeight != null)
                && !(fps != null ? !fps.equals(that.fps) : that.fps != null)
                && !(imageSuffix != null ? !imageSuffix.equals(that.imageSuffix) : that.imageSuffix != null)
                && !(downloadCount != null ? !downloadCount.equals(that.downloadCount) : that.downloadCount != null)
                && !(dateAdded != null ? !dateAdded.equals(that.dateAdded) : that.dateAdded != null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Combines with multiplier 31 and 0 for nulls over exactly the fields equals compares, so
        // equal objects hash alike.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (animationId != null ? animationId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(tags);
        result = 31 * result + (md5 != null ? md5.hashCode() : 0);
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (imageCount != null ? imageCount.hashCode() : 0);
        result = 31 * result + (hasSound != null ? hasSound.hashCode() : 0);
        result = 31 * result + (backgroundColor != null ? backgroundColor.hashCode() : 0);
        result = 31 * result + (width != null ? width.hashCode() : 0);
        result = 31 * result + (height != null ? height.hashCode() : 0);
        result = 31 * result + (actualWidth != null ? actualWidth.hashCode() : 0);
        result = 31 * result + (actualHeight != null ? actualHeight.hashCode() : 0);
        result = 31 * result + (fps != null ? fps.hashCode() : 0);
        result = 31 * result + (imageSuffix != null ? imageSuffix.hashCode() : 0);
        result = 31 * result + (downloadCount != null ? downloadCount.hashCode() : 0);
        result = 31 * result + (dateAdded != null ? dateAdded.hashCode() : 0);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Includes author and youtubeId, which equals ignores, but omits giphyId and the transient
        // fields.
        final StringBuilder sb = new StringBuilder("BootAnimation{");
        sb.append("author='").append(author).append('\'');
        sb.append(", id=").append(id);
        sb.append(", animationId=").append(animationId);
        sb.append(", name='").append(name).append('\'');
        sb.append(", category='").append(category).append('\'');
        sb.append(", tags=").append(Arrays.toString(tags));
        sb.append(", md5='").append(md5).append('\'');
        sb.append(", size=").append(size);
        sb.append(", imageCount=").append(imageCount);
        sb.append(", hasSound=").append(hasSound);
        sb.append(", backgroundColor='").append(backgroundColor).append('\'');
        sb.append(", width=").append(width);
        sb.append(", height=").append(height);
        sb.append(", actualWidth=").append(actualWidth);
        sb.append(", actualHeight=").append(actualHeight);
        sb.append(", fps=").append(fps);
        sb.append(", imageSuffix='").append(imageSuffix).append('\'');
        sb.append(", downloadCount=").append(downloadCount);
        sb.append(", dateAdded=").append(dateAdded);
        sb.append(", youtubeId='").append(youtubeId).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
