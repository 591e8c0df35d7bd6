package sg.com.obteza.smrtbookataxi.model;

/**
 * Gson model of GET /alerts: {"status":1,"title":"..","message":".."} when there is an alert to
 * show, {"status":0} when there is none. The home screen shows title and message in a dialog when
 * status is above 0.
 */
public class AlertsModel {

	private int status;
	private String title;
	private String message;

	public int getStatus() {
		return status;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
