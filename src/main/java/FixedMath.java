// Fixed-point math with 12 fractional bits
public final class FixedMath {

	// Prevent instantiation
	private FixedMath() {}
	
	/** Converts an integer to fixed point. */
	public static long toFixed(int value) {
		// The shift happens in int before widening, so inputs must stay within -524288..524287 to
		// convert without wrapping.
		return value << 12;
	}
	
	/** Converts a fixed point number to an integer, rounding half away from zero. */
	public static int toInt(long x) {
    	// Integer division truncates toward zero, so adding or subtracting half (0x800) first
    	// rounds away from zero: 1.5 (0x1800) gives 2, -1.5 gives -2.
    	if (x > 0L) {
    		x += 0x800L;
    	} else if (x < 0L) {
    		x -= 0x800L;
    	}
    	return (int) (x / 0x1000L);
	}
	
	/** Calculates a division of two fixed point numbers. */
	public static long divide(long x, long y) {
    	// Dividing by 1.0 or -1.0 needs no scaling.
    	if(y == 0x1000) return x;
    	if(y == -0x1000) return -x;
    	
    	// A whole-number divisor divides by its integer part, e.g. x / 2.0 is x / 2. A zero
    	// divisor lands here and throws ArithmeticException.
    	if((y & 0x0FFF) == 0) {
	    	return x/(y >> 12);
	    }
	    
	    // The rest works on magnitudes; the sign is reapplied at the end.
	    boolean neg = false;
	    if(x < 0) {
	    	x = -x;
	    	neg = true;
	    }
	    if(y < 0) {
	    	y = -y;
	    	neg = !neg;
	    }
	    
	    // Drop low bits of large values so the shifted dividend does not overflow
	    int digitShift = 0;
	    
	    // Larger dividends drop more low bits before the 12-bit left shift.
	    if(x > 413695L) {
	    	digitShift = 3;
	    }
	    if(x > 4100095L) {
	    	digitShift = 4;
	    }
	    if(x > 8257535L) {
	    	digitShift = 6;
	    }
	    if(x > 32833535L) {
	    	digitShift = 8;
	    }
	    if(x > 132120575L) {
	    	digitShift = 10;
	    }
	    
	    // Begin rounding
	    if(digitShift > 0) {
	    	// Adds 1 << digitShift to both operands, e.g. 16 when digitShift is 4.
	    	long round = 1 << ((digitShift+1) - 1);
	    	x += round;
	    	y += round;
	    }
	    // Net scaling stays 12 bits: 3.0 / 1.5 is (0x3000 << 12) / 0x1800 = 0x2000, which is 2.0.
	    long result = (x << (12-digitShift))/(y >> digitShift);
	    
	    if(neg) {
	    	result = -result;
	    }
	    
	    return result;
	}
	/** Calculates a multiplication of two fixed point numbers. */
	public static long multiply(long a, long b) {
	   	// With a whole-number operand one integer multiply suffices: 2.0 * 1.5 is 2 * 0x1800 =
	   	// 0x3000.
	   	if((a & 0x0FFF) == 0) {
	   		return (a >> 12) * b;
    	}
    	if((b & 0x0FFF) == 0) {
    		return a * (b >> 12);
    	}
    	
    	boolean neg = false;
    	// Negative only when the signs differ and neither operand is zero.
    	if((a < 0 && b > 0) || (a > 0 && b < 0)) {
	    	neg = true;
	    }
	    
	    if(a < 0) {
	    	a = -a;
	    }
	    if(b < 0) {
	    	b = -b;
	    }

		int digitShift = 0;
    
	    if(a > 413695L || b > 413695L) {
	    	digitShift = 2;
	    }
	    if(a > 4100095L || b > 4100095L) {
	    	digitShift = 4;
	    }
	    if(a > 41025535L || b > 41025535L) {
	    	digitShift = 6;
	    }
	    
	    if(digitShift > 0) {
	    	long round = 1 << ((digitShift+1) - 1);
	    	a += round;
	    	b += round;
	    }

	    // Multiply integer and fraction parts separately
	    long mul = (a >> 12) * (b >> 12) << 12;
	    mul += ((a & 0x0FFF) * (b & 0x0FFF)) >> 12;
	    // 0xFFFFF000 is a negative int, so widened to long it clears only the low 12 bits.
	    mul += ((a & 0xFFFFF000) >> digitShift) * ((b & 0xFFF) >> digitShift)	>>	(12-digitShift*2);
	    mul += ((a & 0xFFF) >> digitShift) * ((b & 0xFFFFF000) >> digitShift)	>>	(12-digitShift*2);
	    // The magnitudes were positive, so a negative sum means the long wrapped.
	    if(mul < 0) throw new ArithmeticException("Overflow");
	    if(neg) {
	    	mul = -mul;
	    }
	    return mul;
	}
	
	private static long abs(long a) {
		if(a < 0) return -a;
		return a;
	}
	
	/** Calculates the square root of a fixed point number. */
	public static long sqrt(long n) {
		// Newton iterations: 8, then 12 above 100.0 (0x64000), then 16 above 1000.0 (0x3E8000).
		int digits = 8;
		if(n > 0x64000) {
			digits = 8*1+4;
		}
		if(n > 0x3E8000) {
			digits = 8*2;
		}
		if (n < 0) {
			throw new ArithmeticException("Input Error");
		}

	    if(n == 0) {
	    	return 0;
	    }
		// The start is (n + 1.0) / 2. For 4.0 it is 2.5 (0x2800), and the next step gives about
		// 2.05.
		long guess = ((n + 0x1000L) >> 1);
		for (long i = 0; i < digits; i += 1) {
			guess = (guess + divide(n, guess)) >> 1;
		}

    	// A wrapped result is reported as 0, not thrown.
    	if(guess < 0) {
    		System.out.println("sqrt Overflow");
    		return 0;
    	}

		return guess;
	}

	// Sine values for 0..90 degrees in fixed point
	private static int[] sinTable = new int[]{0,71,142,214,285,357,428,499,570,641,711,781,851,921,990,1060,1128,1197,1265,1333,1400,1468,1534,1600,1665,1730,1795,1859,1922,1985,2048,2109,2170,2230,2290,2349,2407,2464,2521,2577,2632,2686,2740,2793,2845,2896,2946,2995,3043,3091,3137,3183,3227,3271,3313,3355,3395,3434,3473,3510,3547,3582,3616,3649,3681,3712,3741,3770,3797,3823,3849,3872,3895,3917,3937,3956,3974,3991,4006,4020,4033,4045,4056,4065,4073,4080,4086,4090,4093,4095,4096};

	public static int sin(long phi) {
		int deg;
		int rest;
		// 25736 is 2*PI in fixed point
		while (phi < 0) {
			// Normalises into 0..25736. Exactly 25736 stays and maps to 360 degrees, whose sine is
			// 0.
			phi += 25736;
		}
		if (phi > 25736) {
			phi %= 25736;
		}
		// About 71.4 units per degree: pi/2 (6434) gives 90.
		deg = (int) ((phi * 10) / 714L);

		rest = 0;
		if (phi != 0 && phi != 6434 && phi != 12868 && phi != 19302
				&& phi != 25736) {
			// Tenths of a degree past deg. For phi 100, deg is 1 and rest is 14 - 10 = 4.
			rest = (int) ((phi * 100) / 714L) - deg * 10;
		}

		if (deg <= 90) {
			return interpolate(deg, rest);
		} else if (deg <= 180) {
			return interpolate(180 - deg, rest);
		} else if (deg <= 270) {
			return -interpolate(deg - 180, rest);
		} else {
			return -interpolate(360 - deg, rest);
		}
	}

	private static int interpolate(int deg, int rest) {
		// deg < 90 keeps deg + 1 inside the 91-entry table. The step is divided by 10 before
		// multiplying: deg 0, rest 4 gives 71 / 10 * 4 = 28.
		if (rest > 0 && rest < 10 && deg < 90) {
			return sinTable[deg] + (sinTable[deg + 1] - sinTable[deg]) / 10 * rest;
		}

		return sinTable[deg];
	}

	public static int cos(long phi) {
		return FixedMath.sin(6435L + phi);
	}

	public static long toRadians(long deg) {
		// 3217 << 2 is 12868, pi in this format. Degrees are fixed point too.
		return multiply(divide(deg, 180 << 12), 3217 << 2);
	}

	public static long toDegrees(long rad) {
		long ratio = divide(rad, 3217 << 2);
		return multiply(ratio, 180 << 12);
	}
	
	/** Arc cosine of a fixed point value, as fixed point radians, to the nearest whole degree. */
	public static long acos(long rad) {
		boolean neg = false;
		if(rad < 0) {
			neg = true;
		}
		// Magnitudes above 1.0 clamp to 1.0. The sign was captured before.
		if(abs(rad) > 0x1000) {
			rad = 0x1000;
		}
		rad = abs(rad);
		
		// Find the table entry closest to the value
		int indexTime72 = 0;
		// Table gaps are at most 72, so every value within 0..4096 beats this start. Ties keep the
		// lower index.
		long smallestDiff = sinTable.length;
		for(int i = 0; i < sinTable.length; i++) {
			long diff = abs(rad - sinTable[i]);
			if(diff < smallestDiff) {
				smallestDiff = diff;
				indexTime72 = i;
			}
		}

		// Each index step subtracts 72 from pi/2 (6434). Index 0 gives 6434, and negative input
		// adds the steps instead.
		return 6434L - (neg ? (long) -(indexTime72 * 72) : indexTime72 * 72);
	}

}
