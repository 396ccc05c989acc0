package com.torlenex.android.polarisnavigation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.mapsforge.core.util.MercatorProjection;

/**
 * Writes the smallest valid mapsforge binary map (file version 3) for the 2D map screens' tests: a
 * header for a small area of London (51.50-51.51 N, 0.13-0.12 W), one zoom interval (base zoom
 * 14) and a tile index whose tiles are all empty. mapsforge's MapFile opens it and reads its
 * (empty) tiles.
 */
final class TinyMapFile {

	static final double MIN_LAT = 51.50, MIN_LON = -0.13, MAX_LAT = 51.51, MAX_LON = -0.12;

	static File write(File dir, String name) throws IOException {
		byte zoom = 14;
		long x0 = MercatorProjection.longitudeToTileX(MIN_LON, zoom), x1 = MercatorProjection.longitudeToTileX(MAX_LON, zoom);
		long y0 = MercatorProjection.latitudeToTileY(MAX_LAT, zoom), y1 = MercatorProjection.latitudeToTileY(MIN_LAT, zoom);
		int tiles = (int) ((x1 - x0 + 1) * (y1 - y0 + 1));

		ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(headerBytes);
		header.writeInt(3); // file version
		header.writeLong(0); // file size, set below
		header.writeLong(1600000000000L); // date of creation
		header.writeInt((int) (MIN_LAT * 1E6));
		header.writeInt((int) (MIN_LON * 1E6));
		header.writeInt((int) (MAX_LAT * 1E6));
		header.writeInt((int) (MAX_LON * 1E6));
		header.writeShort(256); // tile size
		byte[] projection = "Mercator".getBytes(StandardCharsets.UTF_8);
		header.writeByte(projection.length);
		header.write(projection);
		header.writeByte(0); // no optional fields
		header.writeShort(0); // POI tags
		header.writeShort(0); // way tags
		header.writeByte(1); // one zoom interval: base 14, zoom 0 to 21
		header.writeByte(zoom);
		header.writeByte(0);
		header.writeByte(21);
		header.writeLong(0); // sub-file start, set below
		header.writeLong(5L * tiles); // sub-file size: the tile index alone
		byte[] h = headerBytes.toByteArray();
		long subFileStart = 20 + 4 + h.length;
		ByteBuffer.wrap(h).putLong(4, subFileStart + 5L * tiles).putLong(h.length - 16, subFileStart);

		ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(fileBytes);
		out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
		out.writeInt(h.length);
		out.write(h);
		for (int i = 0; i < tiles; i++) { // every tile starts where the index ends: all empty
			out.writeByte(0);
			out.writeInt(5 * tiles);
		}
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream f = new FileOutputStream(file)) {
			f.write(fileBytes.toByteArray());
		}
		return file;
	}
}
