package kz.prilano.functions;

public class InstanceFunctions {

	public Object getObject(byte[] data, Integer encoding, Integer type) throws Exception {
		throw new UnsupportedOperationException("Not implemented yet (issue 6)");
	}
}
