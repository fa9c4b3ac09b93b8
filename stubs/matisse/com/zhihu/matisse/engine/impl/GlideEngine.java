// Stand-in for the Matisse gallery picker (com.zhihu.matisse): its Glide thumbnail engine; the
// system picker that stands in for Matisse draws its own thumbnails, so it has nothing to do.
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
