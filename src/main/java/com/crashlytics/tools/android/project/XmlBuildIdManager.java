/*
 * Keeps a random UUID build id as a string element inside an Android XML string resource file.
 * updateBuildId creates the file from ResourceHelper's empty template if needed, then parses it.
 * It finds or appends the build-id element, sets a fresh UUID, serializes the document with
 * indentation into memory, and writes that back over the file. getBuildId parses the file and
 * reads the UUID back, and removeBuildId deletes the whole file. A single DocumentBuilder, fixed
 * at construction, serves every parse.
 */
package com.crashlytics.tools.android.project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads and writes from a specific xml resource file path to support build id
 * create and retrieval operations.
 */
public class XmlBuildIdManager implements BuildIdManager {

	private final DocumentBuilder _docBuilder;
	private final File _resourceFile;
	
	/**
	 * Turns off external general and parameter entities, so parsing the resource file never loads
	 * outside content. If the parser does not support these features, the
	 * ParserConfigurationException is wrapped in a RuntimeException.
	 */
	public static XmlBuildIdManager createManager(File resourceFile) {
		DocumentBuilder docBuilder;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the parsed resource file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			throw new RuntimeException(ex);
		}
		return new XmlBuildIdManager(resourceFile, docBuilder);
	}
	
	/**
	 * create manager with a specific DocumentBuilder to use
	 * to write output
	 * 
	 * @param resourceFile
	 * @param docBuilder
	 */
	public XmlBuildIdManager(File resourceFile, DocumentBuilder docBuilder) {
		_resourceFile = resourceFile;
		_docBuilder = docBuilder;
	}
	
	/* (non-Javadoc)
	 * @see com.crashlytics.tools.android.project.BuildIdManager#fileExists()
	 */
	@Override
	public boolean fileExists() {
		return _resourceFile.exists() && _resourceFile.isFile();
	}
	
	
	/**
	 * Fails if the parent path exists as a non-directory. mkdir creates only one missing level, so
	 * a missing grandparent also ends in an IOException.
	 */
	private void createEmptyResourceFile() throws IOException {
		File parentDir = _resourceFile.getParentFile();
		if (parentDir.exists() && !parentDir.isDirectory()) {
			throw new IOException("Could not create resource file, path is not a directory: " + parentDir);
		}
		if (!parentDir.exists() && !parentDir.mkdir()) {
			throw new IOException("Could not create resource directory: " + parentDir);
		}
		
		InputStream is = ResourceHelper.createEmptyResourceFileStream();
		ResourceHelper.writeInputStreamToFile(is, _resourceFile);
	}
	
	/* (non-Javadoc)
	 * @see com.crashlytics.tools.android.project.BuildIdManager#removeBuildId()
	 */
	@Override
	public void removeBuildId() {
		// Deletes the entire resource file, not just the build-id element. The result is ignored,
		// so a missing file is not an error.
		_resourceFile.delete();
	}
	
	/* (non-Javadoc)
	 * @see com.crashlytics.tools.android.project.BuildIdManager#updateBuildId()
	 */
	@Override
	public UUID updateBuildId() throws IOException {
		// Ensures there is a document to parse before a new id is inserted.
		if (!fileExists()) {
			createEmptyResourceFile();
		}
		
		UUID toReturn = UUID.randomUUID();
		try {
		    // The helper returns an in-memory stream of the already-serialized document, so the
		    // file is overwritten only after the whole new content has been built.
		    InputStream is = updateBuildId(new FileInputStream(_resourceFile), toReturn.toString());
			ResourceHelper.writeInputStreamToFile(is, _resourceFile);
		} catch (Exception e) {
			throw new RuntimeException("Crashlytics could not create: " + _resourceFile, e);
		}
		return toReturn;	
	}
	
	private InputStream updateBuildId(InputStream source, String newId) throws SAXException, IOException {
		Document doc = _docBuilder.parse(source);
		
		Element buildIdElement = ResourceHelper.getBuildIdElement(doc);
		
		if (buildIdElement == null) {
			buildIdElement = doc.createElement(XML_STRING_TAG);
			buildIdElement.setAttribute(XML_NAME_ATTRIBUTE, BUILD_ID_NAME);
			buildIdElement.setAttribute(XML_TRANSLATABLE_ATTRIBUTE, "false");
			// The new element is appended to the document's first child, which is taken to be the
			// resources root of the template.
			Node resources = doc.getFirstChild();
			resources.appendChild(buildIdElement);
		}
		
		// Replaces any previous id text, so each update leaves exactly the new UUID in the
		// element.
		buildIdElement.setTextContent(newId);
		
		// Serialize the updated document into an in-memory stream
		InputStream toReturn = null;
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StreamResult result = new StreamResult(new StringWriter());
			DOMSource newSource = new DOMSource(doc);
			transformer.transform(newSource, result);
			// getBytes uses the platform default charset for the written file.
			toReturn = new ByteArrayInputStream(result.getWriter().toString().getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
		
		return toReturn;
	}
	
	/* (non-Javadoc)
	 * @see com.crashlytics.tools.android.project.BuildIdManager#getBuildId()
	 */
	@Override
	public UUID getBuildId() throws IOException {
		// Returns null both when the file is missing and when it has no build-id element. Text
		// that is not a UUID makes UUID.fromString throw IllegalArgumentException.
		if (!_resourceFile.exists()) return null;
		UUID toReturn = null;
		
		try {
			Document doc = _docBuilder.parse(_resourceFile);
			Element buildIdElement = ResourceHelper.getBuildIdElement(doc);
			if (buildIdElement != null) {
				toReturn = UUID.fromString(buildIdElement.getTextContent());
			}
		} catch (SAXException e) {
			// Parse errors are rethrown as IOException, so callers handle a single checked
			// exception type.
			throw new IOException(e);
		}
		return toReturn;	
		
	}

	/* (non-Javadoc)
	 * @see com.crashlytics.tools.android.project.BuildIdManager#getResourceFile()
	 */
	@Override
	public File getResourceFile() {
		return _resourceFile;
	}
}
