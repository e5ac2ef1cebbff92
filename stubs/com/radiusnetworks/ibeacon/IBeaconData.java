package com.radiusnetworks.ibeacon;

/**
 * Stand-in for the beacon scanning library's beacon data type. Nothing here reads its members.
 */
public interface IBeaconData {
}
