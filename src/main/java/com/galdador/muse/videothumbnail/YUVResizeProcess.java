/*
 * Crops and rescales YUV 4:2:0 frames stored in byte arrays, with one pair of methods for the
 * semi-planar layout (Y plane, then one plane of interleaved UV pairs) and one pair for the planar
 * layout (Y plane, then a U plane, then a V plane). Every method expects the Y plane to be
 * width*height bytes with the chroma data right after it. The crop methods copy the top-left
 * region row by row into an array the caller supplies. The downsize methods build a new array,
 * interpolating luma and picking chroma from the nearest sample, then put the result into a
 * ByteBuffer. The class has no fields, so calls share no state and can come in any order.
 */
package com.galdador.muse.videothumbnail;

import java.nio.ByteBuffer;

class YUVResizeProcess {

	/**
	 * Keeps the top-left destwidth x destheight region of a semi-planar frame, whose second plane
	 * holds interleaved UV pairs. destwidth and destheight must not exceed the source size, and
	 * croppedOut needs at least destwidth*destheight*3/2 bytes.
	 */
	public void cropYUV420SP(byte[] orig, byte[] croppedOut,int srcwidth, int srcheight, int destwidth, int destheight) 
	{ 
		int srcUVStart = srcwidth*srcheight;
		int croppedUVStart = destwidth*destheight;

		// copy Y. 
		for (int i = 0,srcOffset=0,destOffset=0; i < destheight; i++,srcOffset+=srcwidth,destOffset+=destwidth){ 
			System.arraycopy(orig, srcOffset, croppedOut, destOffset, destwidth); 
		} 

		// copy UV. 
		for (int i = 0,srcOffset=srcUVStart,destOffset=croppedUVStart; i < destheight/2; i++,srcOffset+=srcwidth,destOffset+=destwidth){ 
			// Each chroma row holds destwidth/2 UV pairs, which is destwidth bytes, and it is as
			// wide in bytes as a luma row, so both strides match the Y loop. Only destheight/2
			// rows are copied because chroma is half height. For example, cropping 640x480 to
			// 320x240 copies 120 rows of 320 bytes, starting at source offset 307200.
			System.arraycopy(orig, srcOffset, croppedOut, destOffset, destwidth); 
		} 
	}

	/**
	 * Planar variant of the crop: the U and V planes are each a quarter of the luma size and are
	 * cropped separately. It has the same size limits as the semi-planar crop, and croppedOut
	 * needs at least destwidth*destheight*3/2 bytes.
	 */
	public void cropYUV420P(byte[] orig, byte[] croppedOut,int srcwidth, int srcheight, int destwidth, int destheight) 
	{ 
		int srcUStart = srcwidth*srcheight;
		// V follows U directly, so for 640x480 U starts at 307200 and V starts at 384000.
		int srcVStart = srcUStart+(srcwidth*srcheight)/4;
		int croppedUStart = destwidth*destheight;
		int croppedVStart = croppedUStart+(destwidth*destheight)/4;

		// copy Y. 
		for (int i = 0,srcOffset=0,destOffset=0; i < destheight; i++,srcOffset+=srcwidth,destOffset+=destwidth){ 
			System.arraycopy(orig, srcOffset, croppedOut, destOffset, destwidth); 
		} 

		// copy UV. 
		for (int i = 0,srcUOffset=srcUStart,srcVOffset=srcVStart,destUOffset=croppedUStart,destVOffset=croppedVStart; i < destheight/2; i++){ 
			// Each U or V row is half the luma width, so destwidth/2 bytes are copied and each
			// offset advances by half the matching width. An odd destwidth loses its last column.
			System.arraycopy(orig, srcUOffset, croppedOut, destUOffset, destwidth/2); 
			System.arraycopy(orig, srcVOffset, croppedOut, destVOffset, destwidth/2); 
			srcUOffset+=srcwidth/2; 
			destUOffset+=destwidth/2; 
			srcVOffset+=srcwidth/2; 
			destVOffset+=destwidth/2; 
		} 
	}

	/**
	 * Rescales a semi-planar frame to dstWidth x dstHeight. It maps each destination pixel back to
	 * a fractional source position, takes luma from the up to four surrounding samples and chroma
	 * from the nearest sample. It then appends dstWidth*dstHeight*3/2 bytes at the buffer's
	 * current position, so out needs that much space remaining.
	 */
	public void downsizeYUV420SP(byte[] src, ByteBuffer out, int srcWidth, int srcHeight,
			int dstWidth, int dstHeight) {
		byte[] dst = new byte[(int) (dstWidth * dstHeight * 1.5)];
		int dstUVOffset = dstWidth * dstHeight;
		int srcUVOffset = srcWidth * srcHeight;
		// Source pixels per destination pixel. For 640 to 480, xRatio is 1.333, so i=1 maps to
		// tmpX=1 with xDiff of about 0.333.
		float xRatio = (float) srcWidth / dstWidth;
		float yRatio = (float) srcHeight / dstHeight;
		// Indexed as [x][y]: [1][0] is the right neighbour and [0][1] the one below. The samples
		// are stored as signed byte values.
		int[][] yPlaneColor = new int[2][2];
		int[][] uPlaneColor = new int[2][2];
		int[][] vPlaneColor = new int[2][2];
		for (int j = 0; j < dstHeight; ++j) {
			int tmpY = (int) (j * yRatio);
			// A chroma row covers two luma rows and is srcWidth bytes long. y2Offset moves to the
			// next chroma row only when tmpY is odd; for example, tmpY=4 gives rows 2 and 2, while
			// tmpY=5 gives rows 2 and 3.
			int y1Offset = tmpY / 2 * srcWidth;
			int y2Offset = (tmpY + 1) / 2 * srcWidth;
			float yDiff = (float) j * yRatio - (float) tmpY;
			for (int i = 0; i < dstWidth; ++i) {
				int tmpX = (int) (i * xRatio);
				// Byte offset of the UV pair that covers column tmpX. For tmpX=5 the offsets are 4
				// and 6; for tmpX=4 both are 4.
				int x1Offset = tmpX / 2 * 2;
				int x2Offset = (tmpX + 1) / 2 * 2;
				float xDiff = (float) i * xRatio - (float) tmpX;
				// The weighted luma sum below is cast to byte after truncation toward zero. For
				// example, 200.7 becomes 200, which is stored as -56 and reads back as 200 once
				// masked with 0xff.
				int index = tmpY * srcWidth + tmpX;

				// When a fraction is exactly zero, the far neighbour would get weight zero. In
				// that case the code copies the near sample and does not read the neighbour, so a
				// position such as the last column with xDiff 0 never reads past its row.
				if (xDiff != 0.0f) {
					if (yDiff != 0.0f) {
						yPlaneColor[0][0] = src[index];
						yPlaneColor[1][0] = src[index+1];
						yPlaneColor[0][1] = src[index + srcWidth];
						yPlaneColor[1][1] = src[index + srcWidth+1];

						uPlaneColor[0][0] = src[srcUVOffset + x1Offset + y1Offset];
						uPlaneColor[1][0] = src[srcUVOffset + x2Offset + y1Offset];
						uPlaneColor[0][1] = src[srcUVOffset + x1Offset + y2Offset];
						uPlaneColor[1][1] = src[srcUVOffset + x2Offset + y2Offset];

						vPlaneColor[0][0] = src[srcUVOffset + x1Offset + y1Offset+1];
						vPlaneColor[1][0] = src[srcUVOffset + x2Offset + y1Offset+1];
						vPlaneColor[0][1] = src[srcUVOffset + x1Offset + y2Offset+1];
						vPlaneColor[1][1] = src[srcUVOffset + x2Offset + y2Offset+1];
					} else {
						yPlaneColor[0][0] = src[index];
						yPlaneColor[1][0] = src[index+1];
						yPlaneColor[0][1] = yPlaneColor[0][0];
						yPlaneColor[1][1] = yPlaneColor[1][0];

						uPlaneColor[0][0] = src[srcUVOffset + x1Offset + y1Offset];
						uPlaneColor[1][0] = src[srcUVOffset + x2Offset + y1Offset];
						uPlaneColor[0][1] = uPlaneColor[0][0];
						uPlaneColor[1][1] = uPlaneColor[1][0];

						vPlaneColor[0][0] = src[srcUVOffset + x1Offset + y1Offset+1];
						vPlaneColor[1][0] = src[srcUVOffset + x2Offset + y1Offset+1];
						vPlaneColor[0][1] = vPlaneColor[0][0];
						vPlaneColor[1][1] = vPlaneColor[1][0];
					}
				} else {
					if (yDiff != 0.0f) {
						yPlaneColor[0][0] = src[index];
						yPlaneColor[1][0] = yPlaneColor[0][0];
						yPlaneColor[0][1] = src[index+srcWidth];
						yPlaneColor[1][1] = yPlaneColor[0][1];

						uPlaneColor[0][0] = src[srcUVOffset + x1Offset + y1Offset];
						uPlaneColor[1][0] = uPlaneColor[0][0];
						uPlaneColor[0][1] = src[srcUVOffset + x1Offset + y2Offset];
						uPlaneColor[1][1] = uPlaneColor[0][1];

						vPlaneColor[0][0] = src[srcUVOffset + x1Offset + y1Offset+1];
						vPlaneColor[1][0] = vPlaneColor[0][0];
						vPlaneColor[0][1] = src[srcUVOffset + x1Offset + y2Offset+1];
						vPlaneColor[1][1] = vPlaneColor[0][1];
					} else {
						yPlaneColor[0][0] = yPlaneColor[0][1] = yPlaneColor[1][0] = yPlaneColor[1][1] = src[index];

						uPlaneColor[0][0] = uPlaneColor[0][1] = uPlaneColor[1][0] = uPlaneColor[1][1] = src[srcUVOffset
								+ x1Offset + y1Offset];

						vPlaneColor[0][0] = vPlaneColor[0][1] = vPlaneColor[1][0] = vPlaneColor[1][1] = src[srcUVOffset
								+ x1Offset + y1Offset+1];
					}
				}
				// Luma is bilinearly interpolated; chroma takes the nearest of the four samples.
				dst[j * dstWidth + i] = (byte) ((1.0f - xDiff) * (1.0f - yDiff)
						* (yPlaneColor[0][0] & 0xff) + (1.0f - yDiff) * xDiff
								* (yPlaneColor[1][0] & 0xff) + (1.0f - xDiff) * yDiff
										* (yPlaneColor[0][1] & 0xff) + xDiff * yDiff
												* (yPlaneColor[1][1] & 0xff));

				// All four destination pixels in a 2x2 block write the same UV pair. Because j is
				// the outer loop and i the inner one, the pixel with odd i and odd j writes last,
				// and its choice is the one kept.
				if (xDiff >= 0.5) {
					if (yDiff >= 0.5) {
						dst[i / 2 * 2 + dstUVOffset + j / 2 * dstWidth] = (byte) uPlaneColor[1][1];
						dst[i / 2 * 2 + dstUVOffset + j / 2 * dstWidth+1] = (byte) vPlaneColor[1][1];
					} else {
						dst[i / 2 * 2 + dstUVOffset + j / 2 * dstWidth] = (byte) uPlaneColor[1][0];
						dst[i / 2 * 2 + dstUVOffset + j / 2 * dstWidth+1] = (byte) vPlaneColor[1][0];
					}
				} else {
					if (yDiff >= 0.5) {
						dst[i / 2 * 2 + dstUVOffset + j / 2 * dstWidth] = (byte) uPlaneColor[0][1];
						dst[i / 2 * 2 + dstUVOffset + j / 2 * dstWidth+1] = (byte) vPlaneColor[0][1];
					} else {
						dst[i / 2 * 2 + dstUVOffset + j / 2 * dstWidth] = (byte) uPlaneColor[0][0];
						dst[i / 2 * 2 + dstUVOffset + j / 2 * dstWidth+1] = (byte) vPlaneColor[0][0];
					}
				}
			}

		}

		// Copies all of dst into out and advances the buffer's position.
		out.put(dst);
	}

/**
 * Planar version of the resize. The logic is the same, but the U and V planes are sampled and
 * written separately. out must have dstWidth*dstHeight*3/2 bytes remaining.
 */
public void downsizeYUV420P(byte[] src, ByteBuffer out, int srcWidth, int srcHeight,
		int dstWidth, int dstHeight) {
	byte[] dst = new byte[(int) (dstWidth * dstHeight * 1.5)];
	int dstUOffset = dstWidth * dstHeight;
	// The V plane starts a quarter of the luma size after the U plane, in both the source and the
	// destination.
	int dstVOffset = dstUOffset+dstUOffset/4;
	int srcUOffset = srcWidth*srcHeight;
	int srcVOffset = srcUOffset+srcUOffset/4;
	// A row of the U or V plane is half a luma row, so this is the chroma row stride.
	int offset = srcWidth/2;
	float xRatio = (float) srcWidth / dstWidth;
	float yRatio = (float) srcHeight / dstHeight;
	byte[][] yPlaneColor = new byte[2][2];
	byte[][] uPlaneColor = new byte[2][2];
	byte[][] vPlaneColor = new byte[2][2];
	for (int j = 0; j < dstHeight; ++j) {
		int tmpY = (int) (j * yRatio);
		float yDiff = (float) j * yRatio - (float) tmpY;
		int y1Offset = tmpY / 2 * offset;
		int y2Offset = (tmpY + 1) / 2 * offset; 
		for (int i = 0; i < dstWidth; ++i) {
			int tmpX = (int) (i * xRatio);
			float xDiff = (float) i * xRatio - (float) tmpX;
			// Column index inside a half-width chroma row. For tmpX=5 the indices are 2 and 3; for
			// tmpX=4 both are 2.
			int x1Offset = tmpX / 2;
			int x2Offset = (tmpX + 1) / 2;
			int index = tmpY * srcWidth + tmpX;

			if (xDiff != 0.0f) {
				if (yDiff != 0.0f) {
					yPlaneColor[0][0] = src[index];
					yPlaneColor[1][0] = src[index+1];
					yPlaneColor[0][1] = src[index + srcWidth];
					yPlaneColor[1][1] = src[index + srcWidth+1];

					uPlaneColor[0][0] = src[srcUOffset + x1Offset + y1Offset];
					uPlaneColor[1][0] = src[srcUOffset + x2Offset + y1Offset];
					uPlaneColor[0][1] = src[srcUOffset + x1Offset + y2Offset];
					uPlaneColor[1][1] = src[srcUOffset + x2Offset + y2Offset];

					vPlaneColor[0][0] = src[srcVOffset + x1Offset + y1Offset];
					vPlaneColor[1][0] = src[srcVOffset + x2Offset + y1Offset];
					vPlaneColor[0][1] = src[srcVOffset + x1Offset + y2Offset];
					vPlaneColor[1][1] = src[srcVOffset + x2Offset + y2Offset];
				} else {
					yPlaneColor[0][0] = src[index];
					yPlaneColor[1][0] = src[index+1];
					yPlaneColor[0][1] = yPlaneColor[0][0];
					yPlaneColor[1][1] = yPlaneColor[1][0];

					uPlaneColor[0][0] = src[srcUOffset + x1Offset + y1Offset];
					uPlaneColor[1][0] = src[srcUOffset + x2Offset + y1Offset];
					uPlaneColor[0][1] = uPlaneColor[0][0];
					uPlaneColor[1][1] = uPlaneColor[1][0];

					vPlaneColor[0][0] = src[srcVOffset + x1Offset + y1Offset];
					vPlaneColor[1][0] = src[srcVOffset + x2Offset + y1Offset];
					vPlaneColor[0][1] = vPlaneColor[0][0];
					vPlaneColor[1][1] = vPlaneColor[1][0];
				}
			} else {
				if (yDiff != 0.0f) {
					yPlaneColor[0][0] = src[index];
					yPlaneColor[1][0] = yPlaneColor[0][0];
					yPlaneColor[0][1] = src[index+srcWidth];
					yPlaneColor[1][1] = yPlaneColor[0][1];

					uPlaneColor[0][0] = src[srcUOffset + x1Offset + y1Offset];
					uPlaneColor[1][0] = uPlaneColor[0][0];
					uPlaneColor[0][1] = src[srcUOffset + x1Offset + y2Offset];
					uPlaneColor[1][1] = uPlaneColor[0][1];

					vPlaneColor[0][0] = src[srcVOffset + x1Offset + y1Offset];
					vPlaneColor[1][0] = vPlaneColor[0][0];
					vPlaneColor[0][1] = src[srcVOffset + x1Offset + y2Offset];
					vPlaneColor[1][1] = vPlaneColor[0][1];
				} else {
					yPlaneColor[0][0] = yPlaneColor[0][1] = yPlaneColor[1][0] = yPlaneColor[1][1] = src[index];

					uPlaneColor[0][0] = uPlaneColor[0][1] = uPlaneColor[1][0] = uPlaneColor[1][1] = src[srcUOffset
							+ x1Offset + y1Offset];

					vPlaneColor[0][0] = vPlaneColor[0][1] = vPlaneColor[1][0] = vPlaneColor[1][1] = src[srcVOffset
							+ x1Offset + y1Offset];
				}
			}
			// Luma is bilinearly interpolated; chroma takes the nearest of the four samples.
			dst[j * dstWidth + i] = (byte) ((1.0f - xDiff) * (1.0f - yDiff)
					* (yPlaneColor[0][0] & 0xff) + (1.0f - yDiff) * xDiff
							* (yPlaneColor[1][0] & 0xff) + (1.0f - xDiff) * yDiff
									* (yPlaneColor[0][1] & 0xff) + xDiff * yDiff
											* (yPlaneColor[1][1] & 0xff));

			// Writes one U byte and one V byte into half-width rows. Each is overwritten by the
			// later pixels of the same 2x2 block, so the pixel with odd i and odd j decides the
			// value.
			if (xDiff >= 0.5) {
				if (yDiff >= 0.5) {
					dst[i / 2 + dstUOffset + j / 2 * (dstWidth / 2)] = uPlaneColor[1][1];
					dst[i / 2 + dstVOffset + j / 2 * (dstWidth / 2)] = vPlaneColor[1][1];
				} else {
					dst[i / 2 + dstUOffset + j / 2 * (dstWidth / 2)] = uPlaneColor[1][0];
					dst[i / 2 + dstVOffset + j / 2 * (dstWidth / 2)] = vPlaneColor[1][0];
				}
			} else {
				if (yDiff >= 0.5) {
					dst[i / 2 + dstUOffset + j / 2 * (dstWidth / 2)] = uPlaneColor[0][1];
					dst[i / 2 + dstVOffset + j / 2 * (dstWidth / 2)] = vPlaneColor[0][1];
				} else {
					dst[i / 2 + dstUOffset + j / 2 * (dstWidth / 2)] = uPlaneColor[0][0];
					dst[i / 2 + dstVOffset + j / 2 * (dstWidth / 2)] = vPlaneColor[0][0];
				}
			}
		}
	}
	// out receives the whole frame in order: Y, then U, then V.
	out.put(dst);
}
}
