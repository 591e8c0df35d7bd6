package sg.com.obteza.smrtbookataxi.model;

/**
 * Gson model of GET /validate_voucher, e.g. {"status":0,"message":".."}.
 * Status 0 means the voucher is valid; any other status means it is not.
 */
public class ValidateVoucherModel {

	// A reply without a status must not pass as valid, so the default is not 0.
	private int status = -1;

	public int getStatus() {
		return status;
	}
}
