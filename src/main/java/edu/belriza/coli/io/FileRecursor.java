/*
 * Iterates over the files under a path breadth-first. Each iterator keeps a queue of directories
 * still to list and a buffer of accepted files from the directories listed so far; it lists
 * directories only until the buffer is non-empty, both when created and after each next.
 * Directories are always descended, since the filter is applied only to non-directories. A path
 * that is not a directory yields just itself if it passes the filter, and every iterator() call
 * starts a new walk.
 */
package edu.belriza.coli.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileRecursor implements Iterable<File> {
	String _fileName;
	FileFilter _filter;

	class FileIterator implements Iterator<File> {
		List<File> _files;
		List<File> _dirs;
		File _next;
		FileFilter _filter;

		public FileIterator(String path) {
			this(path, null);
		}

		public FileIterator(String path, FileFilter filter) {
			_next = new File(path);
			_files = new ArrayList<File>();
			_dirs = new ArrayList<File>();
			_filter = filter;
			if (_next.isDirectory()) {
				_dirs.add(_next);
				// Listing continues until at least one accepted file is buffered, so hasNext only
				// has to check the buffer.
				while (_files.size() == 0 && _dirs.size() != 0) {
					_next = _dirs.remove(0);
					// A directory that cannot be listed (null) is skipped.
					File[] listed = _next.listFiles();
					if (listed == null)
						continue;
					for (File f : listed) {
						if (f.isDirectory()) {
							_dirs.add(f);
						} else {
							if(filter == null || filter.accept(f)){
								_files.add(f);
							}
						}
					}
				}

			} else {
				// A path that does not exist is also not a directory, so with a null filter it is
				// still returned.
				if (filter==null || filter.accept(_next))_files.add(_next);
			}
		}

		@Override
		public boolean hasNext() {
			if (_files.size()>0) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public File next() {
			File ret = null;
			if (_files.size()>0) {
				ret = _files.remove(0);
			}
			// The buffer is refilled after ret is taken so that hasNext stays accurate for the
			// following call; when nothing is left, next returns null rather than throwing.
			while (_files.size() == 0 && _dirs.size() != 0) {
				_next = _dirs.remove(0);
				File[] listed = _next.listFiles();
				if (listed == null)
					continue;
				for (File f : listed) {
					if (f.isDirectory()) {
						_dirs.add(f);
					} else {
						if(_filter == null || _filter.accept(f)){
							_files.add(f);
						}
					}
				}
				// ret is still null only when the buffer was empty on entry; it then takes the
				// first file of the refill.
				if (ret == null && _files.size()>0) {
					ret = _files.remove(0);
				}
			}
			return ret;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}
	
	public FileRecursor(String filename) {
		this(filename, null);
	}

	public FileRecursor(String filename, FileFilter filter) {
		_fileName = filename;
		_filter = filter;
	}

	@Override
	public Iterator<File> iterator() {		
		return new FileIterator(_fileName, _filter);
	}

	public static void main(String[] args) {
		// Prints every file under a fixed local directory.
		String s = "E:/data/ccg_ch/test";
		FileRecursor fi = new FileRecursor(s);
		for (File f : fi) {
			System.out.println(f);
		}
	}
}
