/*
 * Wraps an int bit mask in which each constant is a distinct single bit, so several flags can be
 * combined and each is tested with a bitwise AND.
 */
package app.dictionary2;

// Provides several utilities to create and interrogate a basic data-structure  
// that can capture and communicate state flags. 
public class StatusFlags {
	public static final int ACTIVE = 1;
	public static final int PENDING = 1 << 1;
	public static final int SYSTEM = 1 << 2;
	public static final int READONLY = 1 << 3;
	public static final int LOCKED = 1 << 4;
	public static final int DELETED = 1 << 5;
	public static final int ARCHIVED = 1 << 6;
	public int bits;
	
	public StatusFlags(int flags) {
		this.bits = flags;
	}

	public boolean hasAnyFlag() {
		// ACTIVE is the only flag not counted, so bits of 1 gives false while 64 gives true.
		return hasBlockingFlag() || isArchived();
	}
	
	public boolean isActive() {
		return (bits & ACTIVE) !=0;
	}
	
	public boolean isReadOnly() {
		return (bits & READONLY) != 0;
	}

	public boolean isSystem() {
		return (bits & SYSTEM) != 0;
	}
	
	public boolean hasBlockingFlag() {
		// Every flag except ACTIVE and ARCHIVED blocks, so bits 9 (ACTIVE plus READONLY) returns
		// true.
		return isPending() || isSystem() || isReadOnly() || 
				isLocked() || isDeleted();
	}
	
	public boolean isLocked() {
		return (bits & LOCKED) != 0;
	}

	public boolean isNone() {
		return (bits == 0);
	}
	
	public boolean isDeleted() {
		return (bits & DELETED) != 0;
	}	
	
	public boolean isPending() {
		return (bits & PENDING) != 0;
	}
	
	public boolean isArchived() {
		return (bits & ARCHIVED) != 0;
	}
}
