/**
 * Edits the colour palette of a PNG image held as bytes, always working on a copy of the input.
 * Each public method asks findChunk for the PLTE chunk's data offset and length, rewrites the
 * palette's red, green and blue triples in place, then recomputes the chunk CRC with computeCrc
 * and writes it big-endian into the four bytes after the data. When IDAT comes first or no palette
 * is found, the copy is returned unchanged. The CRC relies on the static table that the class
 * initializer fills once.
 */
public final class DataDecoder {
	private static int[] crcTable = new int[256];

	public static byte[] replaceColors(byte[] source, int[] fromColors, int[] toColors) {
		if (source != null && toColors != null) {
			if (source == null) {
				return null;
			} else {
				byte[] copy = new byte[source.length];
				System.arraycopy(source, 0, copy, 0, source.length);
				int[] chunk;
				if ((chunk = findChunk(copy)) != null) {
					int start = chunk[0];
					int length = chunk[1];

					// Each palette entry is three bytes: red, green, blue
					for (int pos = start; pos < start + length; pos += 3) {
						// Each entry is compared with fromColors in order, and the first match
						// takes the toColors value at the same index, or the last toColors value
						// when toColors is shorter; break stops a replaced colour from being
						// remapped again.
						if (fromColors != null) {
							for (int k = 0; k < fromColors.length; ++k) {
								byte fromRed = (byte) (fromColors[k] >> 16 & 255);
								byte fromGreen = (byte) (fromColors[k] >> 8 & 255);
								byte fromBlue = (byte) (fromColors[k] & 255);
								byte toRed;
								byte toGreen;
								byte toBlue;
								if (k < toColors.length) {
									toRed = (byte) (toColors[k] >> 16 & 255);
									toGreen = (byte) (toColors[k] >> 8 & 255);
									toBlue = (byte) (toColors[k] & 255);
								} else {
									toRed = (byte) (toColors[toColors.length - 1] >> 16 & 255);
									toGreen = (byte) (toColors[toColors.length - 1] >> 8 & 255);
									toBlue = (byte) (toColors[toColors.length - 1] & 255);
								}

								if (copy[pos] == fromRed && copy[pos + 1] == fromGreen
										&& copy[pos + 2] == fromBlue) {
									copy[pos] = toRed;
									copy[pos + 1] = toGreen;
									copy[pos + 2] = toBlue;
									break;
								}
							}
						} else {
							// Without fromColors every palette entry becomes toColors[0], and the
							// byte casts keep only the low eight bits of each shifted channel.
							byte red = (byte) (toColors[0] >> 16);
							byte green = (byte) (toColors[0] >> 8);
							byte blue = (byte) (toColors[0] & 255);
							copy[pos] = red;
							copy[pos + 1] = green;
							copy[pos + 2] = blue;
						}
					}

					// Recompute the chunk CRC over its type and data
					int crc = computeCrc(copy, chunk[0] - 4, chunk[1] + 4);
					// chunk[0] - 1 + chunk[1] + 4 is the last CRC byte, so the low byte goes
					// there; data at 41 with length 12 puts the CRC in bytes 53 to 56.
					copy[chunk[0] - 1 + chunk[1] + 4] = (byte) crc;
					copy[chunk[0] - 1 + chunk[1] + 3] = (byte) (crc >>> 8);
					copy[chunk[0] - 1 + chunk[1] + 2] = (byte) (crc >>> 16);
					copy[chunk[0] - 1 + chunk[1] + 1] = (byte) (crc >> 24);
					return copy;
				} else {
					return copy;
				}
			}
		} else {
			return null;
		}
	}

	public static byte[] scaleBrightness(byte[] source, int percent) {
		if (source == null) {
			return null;
		} else {
			byte[] copy = new byte[source.length];
			System.arraycopy(source, 0, copy, 0, source.length);
			int[] chunk;
			if ((chunk = findChunk(copy)) != null) {
				for (int pos = chunk[0]; pos < chunk[0] + chunk[1]; pos += 3) {
					short red = (short) (copy[pos] & 255);
					short green = (short) (copy[pos + 1] & 255);
					short blue = (short) (copy[pos + 2] & 255);
					// A percent above 100 leaves every byte and the CRC untouched; otherwise
					// integer division scales each channel, so 200 at 50 percent becomes 100.
					if (percent <= 100) {
						copy[pos] = (byte) (red * percent / 100);
						copy[pos + 1] = (byte) (green * percent / 100);
						copy[pos + 2] = (byte) (blue * percent / 100);
					}
				}

				if (percent <= 100) {
					int crc = computeCrc(copy, chunk[0] - 4, chunk[1] + 4);
					copy[chunk[0] - 1 + chunk[1] + 4] = (byte) crc;
					copy[chunk[0] - 1 + chunk[1] + 3] = (byte) (crc >>> 8);
					copy[chunk[0] - 1 + chunk[1] + 2] = (byte) (crc >>> 16);
					copy[chunk[0] - 1 + chunk[1] + 1] = (byte) (crc >> 24);
				}

				return copy;
			} else {
				return copy;
			}
		}
	}

	// Finds the PNG PLTE chunk; returns its data offset and length, or null if IDAT is found first
	private static int[] findChunk(byte[] data) {
		if (data == null) {
			return null;
		} else {
			String[] paletteTag = new String[] { "50", "4c", "54", "45" };
			String[] imageDataTag = new String[] { "49", "44", "41", "54" };
			int matched = 0;

			for (int pos = 0; pos < data.length; ++pos) {
				// matched counts consecutive tag bytes seen so far and picks the byte expected
				// next; a negative byte's hex string is eight characters long, so it never
				// matches.
				if (Integer.toHexString(data[pos]).equals(paletteTag[matched])) {
					++matched;
					if (matched >= 4) {
						// pos is on the fourth type byte, so the data starts at pos + 1 and the
						// big-endian length sits in bytes pos - 7 to pos - 4.
						return new int[] { pos + 1,
								(data[pos - 3 - 4] & 255) << 24
										| (data[pos - 3 - 3] & 255) << 16
										| (data[pos - 3 - 2] & 255) << 8
										| data[pos - 3 - 1] & 255 };
					}
				} else if (Integer.toHexString(data[pos]).equals(imageDataTag[matched])) {
					++matched;
					if (matched >= 4) {
						return null;
					}
				} else if (matched != 0) {
					matched = 0;
				}
			}

			return null;
		}
	}

	public static byte[] toGrayscale(byte[] source, int[] colors) {
		if (source == null) {
			return null;
		} else {
			byte[] copy = new byte[source.length];
			System.arraycopy(source, 0, copy, 0, source.length);
			int[] chunk;
			if ((chunk = findChunk(copy)) != null) {
				int pos = chunk[0];

				for (; pos < chunk[0] + chunk[1]; pos += 3) {
					short red = (short) (copy[pos] & 255);
					short green = (short) (copy[pos + 1] & 255);
					short blue = (short) (copy[pos + 2] & 255);
					// Weights of 3, 6 and 1 tenths: red 200, green 100, blue 50 give (600 + 600 +
					// 50) / 10 = 125.
					int gray = (red * 3 + green * 6 + blue) / 10;
					copy[pos] = (byte) gray;
					copy[pos + 1] = (byte) gray;
					copy[pos + 2] = (byte) gray;
				}

				int crc = computeCrc(copy, chunk[0] - 4, chunk[1] + 4);
				copy[chunk[0] + chunk[1] + 3] = (byte) crc;
				copy[chunk[0] + chunk[1] + 2] = (byte) (crc >>> 8);
				copy[chunk[0] + chunk[1] + 1] = (byte) (crc >>> 16);
				copy[chunk[0] + chunk[1]] = (byte) (crc >> 24);
				return copy;
			} else {
				return copy;
			}
		}
	}

	private static int computeCrc(byte[] data, int offset, int length) {
		int crc = -1;

		for (int i = 0; i < length; ++i) {
			// Table-driven CRC-32: the running value xor the next byte, masked to eight bits,
			// picks a table entry, and that entry is xored with the value shifted right by eight.
			crc = crcTable[(crc ^ data[offset + i]) & 255] ^ crc >>> 8;
		}

		return ~crc;
	}

	static {
		// Each of the 256 entries takes eight shift-and-xor steps on its index, and only the value
		// after the eighth step stays in the table.
		for (int n = 0; n < 256; ++n) {
			int value = n;

			for (int bit = 0; bit < 8; ++bit) {
				if ((value & 1) == 1) {
					value = -306674912 ^ value >>> 1;
				} else {
					value >>>= 1;
				}

				crcTable[n] = value;
			}
		}

	}
}
