package sg.com.obteza.smrtbookataxi.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of GET /destinations/check, e.g.
 * {"status":1,"results":[{"address_ref":1,"building":"..","block":"..","road":"..",
 * "postal_code":"..","addy":1.3,"addx":103.8}]}.
 * A destination is valid when results is present and not empty.
 */
public class Destination {

	private List<Result> results;

	public List<Result> getResults() {
		return results;
	}

	/**
	 * One address that matched the query.
	 */
	public static class Result {
		@SerializedName("address_ref")
		int addressRef;
		String building;
		String block;
		String road;
		@SerializedName("postal_code")
		String postalCode;
		@SerializedName("addy")
		double latitude;
		@SerializedName("addx")
		double longitude;
	}
}
