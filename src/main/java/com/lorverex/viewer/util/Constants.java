package com.lorverex.viewer.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared enums. Request codes and stored modes use the ordinals, so the order of each enum is
 * part of its meaning.
 */
public final class Constants
{
    private Constants()
    { throw new IllegalAccessError(); }

    public enum ActivityRequestCodes
    {
        MODEL_PATH, BACKGROUND_PICTURE_PATH, SD_CARD_SCREENSHOT_LOCATION, DROPBOX_SCREENSHOT_LOCATION
    }

    public enum BackgroundMode
    {
        COLOR, CAMERA, PICTURE
    }

    /**
     * In the order of the background fill prompt's buttons.
     */
    public enum PictureMode
    {
        STRETCH, CENTER, TILE
    }

    /**
     * File extensions the app opens: models, and images for the background picture.
     */
    public enum FileFormat
    {
        ThreeDM(".3dm", FileType.Model),
        OBJ(".obj", FileType.Model),
        STL(".stl", FileType.Model),
        PLY(".ply", FileType.Model),
        ThreeDS(".3ds", FileType.Model),
        DWF(".dwf", FileType.Model),
        DXF(".dxf", FileType.Model),
        DWG(".dwg", FileType.Model),
        JPG(".jpg", FileType.Image),
        JPEG(".jpeg", FileType.Image),
        PNG(".png", FileType.Image),
        BMP(".bmp", FileType.Image);

        public enum FileType
        {
            Model, Image
        }

        private final String extension;
        private final FileType fileType;

        FileFormat(String extension, FileType fileType)
        {
            this.extension = extension;
            this.fileType = fileType;
        }

        /**
         * Lower case with the leading dot, e.g. ".obj". Always the same String instance.
         */
        public String extension()
        {
            return extension;
        }

        public FileType fileType()
        {
            return fileType;
        }

        /**
         * The extensions of one type, in enum order, as the file browser's "kff" filter.
         */
        public static String[] getExtensions(FileType type)
        {
            List<String> list = new ArrayList<String>();
            for (FileFormat format : values())
            {
                if (format.fileType == type)
                    list.add(format.extension);
            }
            return list.toArray(new String[list.size()]);
        }
    }
}
