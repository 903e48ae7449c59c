/*
 * Holds a firmware version split into three ints, e.g. "1.4.12" as major 1, minor 4 and build 12;
 * each field is 0 until set.
 */
package mc.demo.apps.remconfig.classes;

/**
 * Firmware version "major.minor.build" as numbers.
 */
public class FirmwareVersionRecord {

	private int major;
	private int minor;
	private int build;

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getBuild() {
		return build;
	}

	public void setBuild(int build) {
		this.build = build;
	}
}
