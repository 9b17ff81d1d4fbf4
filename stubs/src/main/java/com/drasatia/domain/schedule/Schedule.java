// Stand-in for the content engine's schedule field value (a list of dated entries).
package com.drasatia.domain.schedule;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;

/**
 * A schedule: an ordered list of entries, each with a start, an optional end and an optional text.
 * Written and read as XML by {@link ScheduleXmlConverter}.
 */
public class Schedule {
	private final List<Entry> mEntries = new ArrayList<Entry>();

	/**
	 * One scheduled time span.
	 */
	public static class Entry {
		private final LocalDateTime mStart;
		private final LocalDateTime mEnd;
		private final String mText;

		/**
		 * @param pStart the start, not null
		 * @param pEnd the end, may be null; not before the start
		 * @param pText a text (title) for the entry, may be null
		 */
		public Entry(final LocalDateTime pStart, final LocalDateTime pEnd, final String pText) {
			Validate.notNull(pStart, "start may not be null");
			Validate.isTrue(pEnd == null || !pEnd.isBefore(pStart), "end may not be before start");
			mStart = pStart;
			mEnd = pEnd;
			mText = pText;
		}

		/** @return the start. */
		public LocalDateTime getStart() {
			return mStart;
		}

		/** @return the end, may be null. */
		public LocalDateTime getEnd() {
			return mEnd;
		}

		/** @return the text, may be null. */
		public String getText() {
			return mText;
		}

		@Override
		public boolean equals(final Object pOther) {
			if (!(pOther instanceof Entry)) {
				return false;
			}
			Entry other = (Entry) pOther;
			return mStart.equals(other.mStart) && ObjectUtils.equals(mEnd, other.mEnd)
					&& ObjectUtils.equals(mText, other.mText);
		}

		@Override
		public int hashCode() {
			return mStart.hashCode() * 31 + ObjectUtils.hashCode(mEnd);
		}

		@Override
		public String toString() {
			return String.format("Entry[%s - %s, %s]", mStart, mEnd, mText);
		}
	}

	/** Creates an empty schedule. */
	public Schedule() {
	}

	/**
	 * @param pEntry an entry to append, not null
	 */
	public void addEntry(final Entry pEntry) {
		Validate.notNull(pEntry, "entry may not be null");
		mEntries.add(pEntry);
	}

	/** @return the entries in order, read-only. */
	public List<Entry> getEntries() {
		return Collections.unmodifiableList(mEntries);
	}

	@Override
	public boolean equals(final Object pOther) {
		return pOther instanceof Schedule && mEntries.equals(((Schedule) pOther).mEntries);
	}

	@Override
	public int hashCode() {
		return mEntries.hashCode();
	}

	@Override
	public String toString() {
		return "Schedule" + mEntries;
	}
}
