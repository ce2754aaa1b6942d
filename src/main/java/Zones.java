/**
 * One zone as ZoneMonitor lists it: name, status, address, OS and network interface.
 */
public class Zones {
	/**
	 * A plain holder: each field stays null until its setter runs, and each setter stores its
	 * argument as given, with no check or trim.
	 */
	private String zoneName;
	private String status;
	private String ipAddress;
	private String osName;
	private String ntInterface;

	public String getZoneName() {
		return zoneName;
	}

	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	/**
	 * Like the other setters, this replaces any earlier value.
	 */
	public void setNtInterface(String ntInterface) {
		this.ntInterface = ntInterface;
	}
}
