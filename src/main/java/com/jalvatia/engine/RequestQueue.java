package com.jalvatia.engine;

import java.util.PriorityQueue;

/**
 * The download queue. Its head is the request being downloaded; it holds at most capacity
 * requests and never two for the same URI.
 */
class RequestQueue extends PriorityQueue<DownloadRequest> {

	private final int capacity;

	RequestQueue(int capacity, RequestComparator comparator) {
		super(capacity, comparator);
		this.capacity = capacity;
	}

	/**
	 * False when the queue is full or already holds the URI. A request queued for the first time
	 * is stored in the download table, so it survives a restart.
	 */
	boolean addRequest(DownloadRequest request) {
		if (size() >= capacity || !offer(request)) {
			return false;
		}
		if (request.getDownloadTableId() <= 0) {
			request.setDownloadTableId(request.insertDownloadRecord());
		}
		return true;
	}

	@Override
	public boolean offer(DownloadRequest request) {
		for (DownloadRequest queued : this) {
			if (queued.getUri().equals(request.getUri())) {
				return false;
			}
		}
		return super.offer(request);
	}

	DownloadRequest pollRequest() {
		return poll();
	}

	/**
	 * Takes out the queued LOW request for the same URI, or returns null.
	 */
	DownloadRequest removeLowPriorityDuplicate(DownloadRequest request) {
		for (DownloadRequest queued : this) {
			if (queued.getPriority() == Priority.LOW && queued.getUri().equals(request.getUri())) {
				remove(queued);
				return queued;
			}
		}
		return null;
	}
}
