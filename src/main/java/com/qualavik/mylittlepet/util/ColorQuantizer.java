package com.qualavik.mylittlepet.util;

/*
 * Neural-net color quantization.
 *
 * A color map is "learned" by moving the entries of a network of
 * "neurons" in 3D RGB space toward sampled pixels. When well trained,
 * the network tends to approximate the density distribution
 * of the colors in the input pic.
 */

class ColorQuantizer {
	protected int learnRate;
	protected int[] netIndex = new int[256]; // index
	protected int[] bias = new int[256]; // bias
	protected int[] freq = new int[256]; // frequency
	protected int[] radiusPower = new int[32]; // decay

	protected byte[] pixels; // color byte array

	protected int bufferLength; // pixel buffer size in bytes
	protected int sampleFactor; // sampling factor
	protected int[][] network; // color network RGBc

	public ColorQuantizer(byte[] picture, int len, int sampleFactor) {
		this.pixels = picture;
		this.bufferLength = len;
		this.sampleFactor = sampleFactor;

		network = new int[256][]; // color network RGBc
		for (int i = 0; i < 256; i++) {
			this.network[i] = new int[4];

			// RGBc
			int v = (i << 12) / 256;
			// Values are scaled by 16, like the samples in learn(). Neuron i starts on grey i*16,
			// e.g. 255 -> 4080.
			this.network[i][0] = v;
			this.network[i][1] = v;
			this.network[i][2] = v;

			// Frequencies below 1024 decay by freq>>10 = 0, so a neuron that never wins keeps 256
			// and zero bias.
			this.freq[i] = 256; // frequency
			this.bias[i] = 0; // bias
		}
	}

	// alterneigh
	// Move neighbours of the winning neuron toward the sample
	protected void alterNeighbours(int rad, int i, int b, int g, int r) {
		// Bounds are exclusive, so -1 and 256 keep indices in 0..255.
		int lo = i - rad;
		if (lo < -1)
			lo = -1;
		int hi = i + rad;
		if (hi > 256)
			hi = 256;

		int j = i + 1;
		int k = i - 1;
		int m = 1;
		while (j < hi || k > lo) {
			int a = this.radiusPower[m++];

			// upper neighbours
			if (j < hi) {
				try {
					int[] p = this.network[j++];
					// radiusPower is alpha times 256. At alpha 1024, rad 32 and m 16 it is 196608,
					// moving the neighbour 3/4 of the way.
					p[0] -= a * (p[0] - b) / (1024 * 256);
					p[1] -= a * (p[1] - g) / (1024 * 256);
					p[2] -= a * (p[2] - r) / (1024 * 256);
				} catch (Exception e) {
				}
			}

			// lower neighbours
			if (k > lo) {
				try {
					int[] p = this.network[k--];
					p[0] -= a * (p[0] - b) / (1024 * 256);
					p[1] -= a * (p[1] - g) / (1024 * 256);
					p[2] -= a * (p[2] - r) / (1024 * 256);
				} catch (Exception e) {
				}
			}
		}
	}

	// altersingle
	// Move the winning neuron toward the sample
	protected void alterSingle(int alpha, int i, int b, int g, int r) {
		// alter hit neuron
		int[] n = this.network[i];
		n[0] -= alpha * (n[0] - b) / 1024;
		n[1] -= alpha * (n[1] - g) / 1024;
		n[2] -= alpha * (n[2] - r) / 1024;
	}

	// contest
	// Search for biased RGB values
	protected int contest(int b, int g, int r) {
		// finds closest neuron (min dist) and update freq
		// finds best neuron (min dist-bias) and returns position
		// for frequently chosen neurons, freq[i] is high and bias[i] is negative
		// bias[i] = gamma*((1/256)-freq[i])

		int bestd = ~(1 << 31);
		int bestbiasd = bestd;
		int bestpos = -1;
		int bestbiaspos = bestpos;

		for (int i = 0; i < 256; i++) {
			int[] n = this.network[i];
			int dist = n[0] - b;
			if (dist < 0)
				dist = -dist;
			int a = n[1] - g;
			if (a < 0)
				a = -a;
			dist += a;
			a = n[2] - r;
			if (a < 0)
				a = -a;
			dist += a;
			if (dist < bestd) {
				bestd = dist;
				bestpos = i;
			}
			int biasdist = dist - (this.bias[i] >> 12);
			if (biasdist < bestbiasd) {
				bestbiasd = biasdist;
				bestbiaspos = i;
			}
			int betafreq = this.freq[i] >> 10;
			this.freq[i] -= betafreq;
			this.bias[i] += betafreq << 10;
		}
		this.freq[bestpos] += 64;
		this.bias[bestpos] -= 1 << 16;

		return bestbiaspos;
	}

	// colorMap
	// get and retrieve color map
	public byte[] colorMap() {
		// Entry k is the colour of the neuron originally at position k, which is what map()
		// returns. The first byte of each input pixel lands first in each entry.
		byte[] map = new byte[256 * 3];
		int[] index = new int[256];
		for (int i = 0; i < 256; i++)
			index[this.network[i][3]] = i;
		int k = 0;
		for (int i = 0; i < 256; i++) {
			int j = index[i];
			map[k++] = (byte) (this.network[j][0]);
			map[k++] = (byte) (this.network[j][1]);
			map[k++] = (byte) (this.network[j][2]);
		}
		return map;
	}

	// inxbuild
	// sort color map
	public void inxbuild() {
		// selection sort on g
		int previouscol = 0;
		int startpos = 0;
		for (int i = 0; i < 256; i++) {
			int[] p = this.network[i];
			int smallpos = i;
			int smallval = p[1]; // index on g
			// find smallest in i..255
			for (int j = i + 1; j < 256; j++) {
				int[] q = this.network[j];
				if (q[1] < smallval) {
					smallpos = j;
					smallval = q[1];
					// index on g
				}
			}

			int[] q = this.network[smallpos];
			// swap p (i) and q (smallpos) entries
			if (i != smallpos) {
				// smallpos can equal i
				int j = q[0];
				q[0] = p[0];
				p[0] = j;
				j = q[1];
				q[1] = p[1];
				p[1] = j;
				j = q[2];
				q[2] = p[2];
				p[2] = j;
				j = q[3];
				q[3] = p[3];
				p[3] = j;
			}

			// smallval entry is now in position i
			if (smallval != previouscol) {
				// netIndex for a green value is the midpoint of its run. Greens with no neuron
				// point to the start of the next run.
				this.netIndex[previouscol] = (startpos + i) >> 1;
				for (int j = previouscol + 1; j < smallval; j++)
					this.netIndex[j] = i;

				previouscol = smallval;
				startpos = i;
			}
		}

		this.netIndex[previouscol] = (startpos + 255) >> 1;
		for (int j = previouscol + 1; j < 256; j++)
			this.netIndex[j] = 255;
	}

	// learn
	// train the network on sampled pixels
	public void learn() {
		int i;
		int j, b, g, r;
		int radius, rad;
		int alpha, step, delta, samplepixels;
		byte[] p;
		int pix, lim;

		if (this.bufferLength < 3 * 503)
			this.sampleFactor = 1;

		// E.g. sample factor 10 gives 33, a slower alpha decay.
		this.learnRate = 30 + ((this.sampleFactor - 1) / 3);

		p = this.pixels;
		pix = 0;

		lim = this.bufferLength; // buffer size
		samplepixels = this.bufferLength / (3 * this.sampleFactor);

		// alpha and radius shrink about 100 times over training.
		delta = samplepixels / 100;
		alpha = (1 << 10);
		radius = (1 << 11); // radius biased by 6 bits

		// 32 - radius
		rad = radius >> 6;

		for (i = 0; i < 1 << 5; i++)
			this.radiusPower[i] = (alpha * (((rad * rad - i * i) << 8) / (rad * rad)));

		// The step's other factor does not divide the buffer length, so wrapped passes start at
		// new offsets.
		if (this.bufferLength < 3 * 503)
			step = 3;
		else {
			if (this.bufferLength % 499 != 0)
				step = 3 * 499;
			else if (this.bufferLength % 491 != 0)
				step = 3 * 491;
			else if (this.bufferLength % 487 != 0)
				step = 3 * 487;
			else
				step = 3 * 503;
		}

		i = 0;
		while (i < samplepixels) {
			// sample subset of image

			b = (p[pix + 0] & 0xFF) << 4;
			g = (p[pix + 1] & 0xFF) << 4;
			r = (p[pix + 2] & 0xFF) << 4;
			j = this.contest(b, g, r);

			alterSingle(alpha, j, b, g, r);
			if (rad != 0)
				this.alterNeighbours(rad, j, b, g, r); // alter neighbours

			pix += step;
			if (pix >= lim)
				pix -= this.bufferLength;

			i++;
			if (delta == 0)
				delta = 1;
			if (i % delta == 0) {
				alpha -= alpha / this.learnRate;
				radius -= radius / 30;
				rad = radius >> 6;
				// A radius of one or less turns neighbour updates off.
				if (rad <= 1)
					rad = 0;
				for (j = 0; j < rad; j++)
					this.radiusPower[j] = (((rad * rad - j * j) << 8) / (rad * rad) * alpha);
			}
		}
	}

	// map
	// search for BGR values 0..255 and return color index
	public int map(int b, int g, int r) {
		// finds closest neuron (min dist) and returns position
		// for color map

		int best = 1000;
		// Scans outward from the entry for g. A direction stops once the green gap alone reaches
		// best, which holds because entries are sorted by green. 1000 exceeds the largest
		// distance, 765, so some entry is always found.
		int i = this.netIndex[g]; // index on g
		int j = i - 1; // start at netindex[g] and work outwards
		int bestpos = -1;

		while ((i < 256) || (j >= 0)) {
			int[] p;
			if (i < 256) {
				p = this.network[i];
				int dist = p[1] - g; // inx on g
				if (dist >= best)
					i = 256; // stop iter
				else {
					i++;
					if (dist < 0)
						dist = -dist;
					int a = p[0] - b;
					if (a < 0)
						a = -a;
					dist += a;
					if (dist < best) {
						a = p[2] - r;
						if (a < 0)
							a = -a;
						dist += a;
						if (dist < best) {
							best = dist;
							bestpos = p[3];
						}
					}
				}
			}

			if (j >= 0) {
				p = this.network[j];
				int dist = g - p[1]; // inx on g
				if (dist >= best)
					j = -1; // stop iter
				else {
					j--;
					if (dist < 0)
						dist = -dist;
					int a = p[0] - b;
					if (a < 0)
						a = -a;
					dist += a;
					if (dist < best) {
						a = p[2] - r;
						if (a < 0)
							a = -a;
						dist += a;
						if (dist < best) {
							best = dist;
							bestpos = p[3];
						}
					}
				}
			}
		}

		return (bestpos);
	}

	// process
	// process data
	public byte[] process() {
		// Order matters: unbiasnet() rescales to bytes and records each neuron's original
		// position, inxbuild()'s swaps carry it, and colorMap() inverts it.
		learn();
		unbiasnet();
		inxbuild();
		return colorMap();
	}

	// unbiasnet
	// remove bias

	public void unbiasnet() {
		int i;
		// unbias network to give byte values 0..255 and record position i
		// to prepare for sort
		for (i = 0; i < 256; i++) {
			// Drops 4 fraction bits, e.g. 4080 -> 255.
			this.network[i][0] >>= (12 - 8);
			this.network[i][1] >>= (12 - 8);
			this.network[i][2] >>= (12 - 8);
			this.network[i][3] = i; // record colour no
		}
	}

}
