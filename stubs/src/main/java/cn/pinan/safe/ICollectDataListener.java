package cn.pinan.safe;

/**
 * Stand-in for the closed security-collection SDK's listener: gets the collected data as Base64.
 */
public interface ICollectDataListener {

	void collectComplete(String base64);
}
