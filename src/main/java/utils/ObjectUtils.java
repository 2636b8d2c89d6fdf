package utils;

import communication.Connection;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ObjectUtils {

	/**
	 * Store a serializable object in a file.
	 * @param obj Object to store.
	 * @param filename File name.
	 * @throws IOException Error writing the file.
	 */
	public static void store(Object obj, String filename) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filename))) {
			out.writeObject(obj);
		}
	}

	/**
	 * Load the object stored in a file.
	 * @param filename File name.
	 * @return The object.
	 * @throws IOException Error reading the file.
	 * @throws ClassNotFoundException Unknown class of the object.
	 */
	public static Object load(String filename) throws IOException, ClassNotFoundException {
		return read(new FileInputStream(filename));
	}

	/**
	 * Turn serialized bytes into the object.
	 * @param bytes Serialized object.
	 * @return The object.
	 * @throws IOException Invalid bytes.
	 * @throws ClassNotFoundException Unknown class of the object.
	 */
	public static Object toObject(byte[] bytes) throws IOException, ClassNotFoundException {
		return read(new ByteArrayInputStream(bytes));
	}

	private static Object read(InputStream stream) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(stream)) {
			// an identifier, from the registry or its file: only the protocol's classes are read
			in.setObjectInputFilter(Connection.PROTOCOL);
			return in.readObject();
		}
	}
}
