/*
 * Stand-in for the photofilters library's native part, libNativeImageProcessor. The app loads it
 * before applying filters; the filters of the stand-in (stubs/java/com/zomato/photofilters) work
 * in Java, so the library holds nothing.
 */
