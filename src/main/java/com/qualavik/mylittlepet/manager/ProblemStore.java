/*
 * Keeps Problem objects in a map keyed by getKey and mirrors the whole map to problem.dat in the
 * app's files directory, as a parcelable array inside a Bundle. init must run before the other
 * public methods, because they use the map it creates. init reloads the file, and each write,
 * removal or clear rewrites the full file. Read and write failures are swallowed, which leaves the
 * map empty or only partly loaded.
 */
package com.qualavik.mylittlepet.manager;

import android.os.Bundle;
import android.os.Parcelable;

import com.qualavik.mylittlepet.data.Problem;

import java.util.HashMap;

import util.FileUtils;


public class ProblemStore {
	static ProblemStore instance;
	
	HashMap<String, Problem> problems = null;
	
	public static ProblemStore getInstance() {
		if (instance == null)
			instance = new ProblemStore();
		return instance;
	}

	String getFilePath() {
		return AppState.getInstance().getContext().getFilesDir() + "/problem.dat";
	}
	
	void saveProblems() {
		if (problems == null)
			return;
		
		try {
			Bundle static_data = new Bundle();
			Problem problem[] = problems.values().toArray(new Problem[0]);
			static_data.putParcelableArray("problems", problem);
			FileUtils.saveBundleToFile(static_data, getFilePath());
		} catch (Throwable e) {
		}
	}
	
	public synchronized void clearProblems() {
		problems.clear();
		saveProblems();
	}
	
	public synchronized Problem[] getProblems() {
		return problems.values().toArray(new Problem[0]);
	}
	
	public void init() {
		problems = new HashMap<String, Problem>();
		
		Bundle bundle = FileUtils.readBundleFromFile(Problem.class.getClassLoader(), getFilePath());
		if (bundle != null) {
			try {
				Parcelable[] arr = bundle.getParcelableArray("problems");
				if (arr != null) {
					// A later entry with the same key overwrites an earlier one.
					for (Parcelable obj: arr) {
						Problem problem = (Problem) obj;
						problems.put(problem.getKey(), problem);
					}
				}
			} catch (Throwable e) {
			}
		}
	}
	
	public synchronized void removeProblem(String key) {
		if (problems.containsKey(key)) {
			problems.remove(key);
			saveProblems();
		}
	}
	
	public synchronized void writeProblem(Problem problem) {
		problems.put(problem.getKey(), problem);
		saveProblems();
	}
}
