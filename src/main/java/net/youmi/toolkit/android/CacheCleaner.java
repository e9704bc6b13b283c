package net.youmi.toolkit.android;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Prunes a FileCache's directory on its own thread: deletes expired files, then, when maxSize is
 * positive, deletes the oldest remaining files until their total length is at most maxSize. It
 * sleeps 100 ms after each file, and any exception ends the pass silently.
 */
class CacheCleaner implements Runnable {

	final FileCache cache;

	CacheCleaner(FileCache fc) {
		cache = fc;
	}

	@Override
	public void run() {
		try {
			File dir = new File(cache.cacheDir);
			if (!dir.exists()) {
				// With no directory there is nothing to prune.
				if (!dir.mkdirs()) {
					return;
				}
			}

			File[] files = dir.listFiles();

			if (files != null) {
				List<File> fifo = new LinkedList<File>();

				long leftSize = 0;

				for (int index = 0; index < files.length; index++) {
					File file = files[index];

					// remove expired files
					if (cache.isExpired(file)) {
						try {
							if (file.delete()) {
								// A deleted file is left out of the size total; a file whose
								// delete fails is still counted.
								continue;
							}
						} catch (Exception e) {
						}
					}

					if (cache.maxSize != -1) {
						if (cache.maxSize > 0) {

							leftSize += file.length();

							// keep the oldest files first
							if (fifo.size() > 0) {
								boolean inserted = false;
								// Insertion sort by lastModified, oldest first, with a tie going
								// before the equal file: [t5, t9] plus t7 gives [t5, t7, t9].
								for (int j = 0; j < fifo.size(); j++) {
									File e = fifo.get(j);
									if (file.lastModified() <= e
											.lastModified()) {
										fifo.add(j, file);
										inserted = true;
										break;
									}
								}
								if (!inserted) {
									fifo.add(file);
								}
							} else {
								fifo.add(file);
							}

						}
					}

					try {
						Thread.sleep(100);
					} catch (Exception e) {

					}
				}

				// Evicts from the front: maxSize 100 with 60 (older) and 50 gives 110, so the 60
				// is removed, leaving 50.
				while (leftSize > cache.maxSize && fifo.size() > 0) {

					File e = fifo.get(0);

					// The length is subtracted before the delete, so a failed delete still lowers
					// the total.
					leftSize -= e.length();
					fifo.remove(0);

					try {
						e.delete();

					} catch (Exception ex) {

					}
				}
			}
		} catch (Exception e) {
		}
	}

}
