/*
 * Reads a fixed set of EXIF tags from the image file at path into a raw Map keyed by camel-case
 * names, ready to hand on as a plain object. Each value is the tag's string exactly as
 * ExifInterface returns it, so a tag the image lacks is stored as a null value under its key. If
 * the file cannot be read, the method returns null instead of a map.
 */
package com.syneRio.core.common;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ImageExifUtil {
    /**
     * 将exif信息转换成map
     */

    public static Map convertExifInfo(String path) {
        try {
            // The constructor reads the file. An IOException here, or from any later step, makes
            // the whole method return null rather than a partial map.
            ExifInterface exif = new ExifInterface(path);
            Map imageExifInfo = new HashMap();

            imageExifInfo.put("orientation", exif.getAttribute(ExifInterface.TAG_ORIENTATION));
            imageExifInfo.put("dateTime", exif.getAttribute(ExifInterface.TAG_DATETIME));
            imageExifInfo.put("make", exif.getAttribute(ExifInterface.TAG_MAKE));
            imageExifInfo.put("model", exif.getAttribute(ExifInterface.TAG_MODEL));
            imageExifInfo.put("flash", exif.getAttribute(ExifInterface.TAG_FLASH));
            imageExifInfo.put("imageLength", exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
            imageExifInfo.put("imageWidth", exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));

            // Latitude and longitude come back as ExifInterface's rational degree, minute and
            // second strings, not decimals. The matching ref entries hold the hemisphere letter
            // needed to sign them.
            imageExifInfo.put("latitude", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));

            imageExifInfo.put("longitude", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            imageExifInfo.put("latitudeRef", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            imageExifInfo.put("longitudeRef", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));


            imageExifInfo.put("exposureTime", exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
            // The "aperture" key holds the F-number tag, and "isoSpeedRatings" holds the ISO tag.
            imageExifInfo.put("aperture", exif.getAttribute(ExifInterface.TAG_F_NUMBER));
            imageExifInfo.put("isoSpeedRatings", exif.getAttribute(ExifInterface.TAG_ISO));
            imageExifInfo.put("dateTimeDigitized", exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED));
            imageExifInfo.put("subSecTime", exif.getAttribute(ExifInterface.TAG_SUBSEC_TIME));
            imageExifInfo.put("subSecTimeOrig", exif.getAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIG));
            imageExifInfo.put("subSecTimeDig", exif.getAttribute(ExifInterface.TAG_SUBSEC_TIME_DIG));
            imageExifInfo.put("altitude", exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
            imageExifInfo.put("altitudeRef", exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
            imageExifInfo.put("gpsTimeStamp", exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
            imageExifInfo.put("gpsDateStamp", exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
            imageExifInfo.put("whiteBalance", exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
            imageExifInfo.put("focalLength", exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
            // The "processingMethod" key holds the GPS processing method tag, not a general image
            // processing setting.
            imageExifInfo.put("processingMethod", exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
            return imageExifInfo;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
