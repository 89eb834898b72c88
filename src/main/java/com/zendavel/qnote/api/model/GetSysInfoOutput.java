package com.zendavel.qnote.api.model;

/**
 * Reply of sys/info: ids of the system book, trash and collision notes, and the server version.
 */
public class GetSysInfoOutput {
	private int sys_book_id;
	private int trash_note_id;
	private int collision_note_id;
	private String version;

	public void setSys_book_id(int sys_book_id) {
		this.sys_book_id = sys_book_id;
	}

	public void setTrash_note_id(int trash_note_id) {
		this.trash_note_id = trash_note_id;
	}

	public void setCollision_note_id(int collision_note_id) {
		this.collision_note_id = collision_note_id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
