/*
 * Writes camera JPEGs on one background thread, so callers wait only when the queue is full. Each
 * picture gets a fresh name from StorageUtils and goes into the document tree picked through the
 * system picker or, without one, into the plain save folder.
 */
package com.fennoren.promanual;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Writes each JPEG into the save folder on a thread of its own. Pictures wait in a queue of fixed
 * capacity; a burst longer than the queue waits for room.
 */
public class ImageSaver extends Thread {
	private static final String TAG = "ImageSaver";
	private static final int QUEUE_CAPACITY = 8;

	private final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
	private final StorageUtils storageUtils;
	private final ContentResolver contentResolver;

	ImageSaver(StorageUtils storageUtils, ContentResolver contentResolver) {
		this.storageUtils = storageUtils;
		this.contentResolver = contentResolver;
		// Started here, so pictures can be queued as soon as the object exists.
		setDaemon(true);
		start();
	}

	/**
	 * How many pictures the queue holds.
	 */
	public int getQueueSize() {
		// For an ArrayBlockingQueue, size plus remaining capacity is its fixed capacity, so this
		// is always 8.
		return queue.size() + queue.remainingCapacity();
	}

	public void saveImage(byte[] data) {
		try {
			queue.put(data);
		} catch (InterruptedException e) {
			// The picture is dropped and the interrupt flag is restored.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				write(queue.take());
			} catch (InterruptedException e) {
				// Only an interrupt ends the loop; a failed write is logged and the next picture
				// is taken.
				return;
			} catch (IOException | RuntimeException e) {
				Log.e(TAG, "failed to save image", e);
			}
		}
	}

	private void write(byte[] data) throws IOException {
		String name = storageUtils.createFileName("IMG_", ".jpg");
		Uri treeUri = storageUtils.getTreeUriSAF();
		OutputStream out;
		if (treeUri != null) {
			// The new document goes into the root of the picked tree.
			Uri folder = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
			out = contentResolver.openOutputStream(DocumentsContract.createDocument(contentResolver, folder, "image/jpeg", name));
		} else {
			File folder = storageUtils.getSaveFolder();
			folder.mkdirs();
			out = new FileOutputStream(new File(folder, name));
		}
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
