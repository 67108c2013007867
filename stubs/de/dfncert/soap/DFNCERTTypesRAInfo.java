// Stand-in for the DFN-PKI SOAP client library, written for this project.
package de.dfncert.soap;

public class DFNCERTTypesRAInfo {
	private final int id;
	private final String name;
	private final String[] dnPrefixes;

	DFNCERTTypesRAInfo(int id, String name, String[] dnPrefixes) {
		this.id = id;
		this.name = name;
		this.dnPrefixes = dnPrefixes;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String[] getDNPrefixes() {
		return dnPrefixes;
	}
}
