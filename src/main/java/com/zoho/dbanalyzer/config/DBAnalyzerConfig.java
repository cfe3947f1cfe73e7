package com.zoho.dbanalyzer.config;

import com.zoho.dbanalyzer.config.parser.InputReader;
import com.zoho.dbanalyzer.model.DBType;
import com.zoho.dbanalyzer.model.input.Input;
import com.zoho.dbanalyzer.model.schema.DatatypeComparison;
import com.zoho.dbanalyzer.progress.ProgressNotifier;
import com.zoho.dbanalyzer.progress.ProgressNotifierFactory;
import com.zoho.dbanalyzer.progress.ProgressNotifierMode;
import com.zoho.dbanalyzer.utils.HoconFileUtil;
import com.zoho.dbanalyzer.utils.InputDataTypeUtil;
import com.zoho.dbanalyzer.utils.InputValidatorUtil;
import com.zoho.dbanalyzer.utils.PropertyFileUtil;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the run settings and the parsed db_analyzer.conf input. Several fields are static, so each
 * new instance overwrites the comparison flags, the common table flag, the pool size and the
 * notifier mode for every reader, including BasePrePopulate.
 */
public class DBAnalyzerConfig {

	/** Logger for this class */
	private static final Logger LOGGER = Logger.getLogger(DBAnalyzerConfig.class.getName());
	
	/** Worker thread pool size */
	protected static int workerPoolSize = 10;
	
  	/** Common table input */
	private static boolean commonTableInput = true;
	
	/** Source database type */
	protected DBType srcDbType;
	
	/** Destination database type */
	protected DBType destDbType;
	
	/** Source database properties */
	protected Properties sourceDBProperties;
	
	/** Destination database properties */
	protected Properties destDBProperties;
	
	/** Input configuration */
	private Input inputConf = null;
	
	/** Notifies the progress of the program */
	private ProgressNotifier progressNotifier;
	
	/** Data types need to be included for data compare */
	private List<Integer> dataTypesToIncludeForDataCompare;
	
	/** Data types need to be excluded for data compare */
	private List<Integer> dataTypesToExcludeForDataCompare;
	
	/** Diff file format */
	private final String fileWriterFormat;

	/**
	 * Extension given to the diff files.
	 */
	private final String fileExtension;
	
	/** Directory path to store diff file */
	private String diffDirPath;
	
	/** Progress notifier mode */
	private static ProgressNotifierMode progressNotifierMode;
	
	/** To enable/disable schema compare */
	protected static boolean isSchemaCompare;
	
	/** To enable/disable data compare */
	protected static boolean isDataCompare;

	/**
	 * "data" or "schema", in any case, limits the run to that comparison; null or any other value
	 * runs both.
	 */
	protected String compare;

	/**
	 * Conf files are read from baseDir/conf, and the diff directory defaults to baseDir/diff.
	 */
	protected String baseDir;
	

	/**
	 * {@code DBAnalyzerConfig} constructor
	 * 
	 * @param sourceDB
	 * 		database type of source
	 * @param sourceDBParamsPath
	 * 		source DB connection parameters file path
	 * @param destDB
	 * 		destination database type
	 * @param destDBParamsPath
	 * 		destination DB connection parameters file path
	 * @param consoleMode
	 * 		progressNotifierMode
	 * @param compare      
	 *      compare data, schema or both
	 * @param baseDir       
	 *      base directory
	 * @param fileWriterFormat
	 * 		diff file format
	 * @param fileExtension
	 * 		file extension of the diff file
	 * 
	 * @throws Exception
	 * 		if initialization fails
	 */
	public DBAnalyzerConfig(String sourceDB, String sourceDBParamsPath, String destDB, String destDBParamsPath,
			String consoleMode, String compare, String fileWriterFormat, String fileExtension, String baseDir) throws Exception {
		// A null type name leaves the type null rather than failing.
		this.srcDbType = sourceDB != null ? DBType.getDBType(sourceDB) : null;
		this.destDbType = destDB != null ? DBType.getDBType(destDB) : null;
		// Source properties are read only when a path is given, even if the type is null.
		sourceDBProperties = sourceDBParamsPath != null
				? PropertyFileUtil.validateAndReadDBProperties(srcDbType, sourceDBParamsPath)
				: null;
		destDBProperties = destDbType != null ? PropertyFileUtil.validateAndReadDBProperties(destDbType, destDBParamsPath) : null;
		this.baseDir = baseDir;
		progressNotifierMode = ProgressNotifierMode.getProgressNotifierMode(consoleMode);
		progressNotifier = new ProgressNotifierFactory().getNotifier(progressNotifierMode);
		this.fileWriterFormat = fileWriterFormat;
		this.compare = compare;
		// Example: "DATA" gives schema off and data on, "schema" gives schema on and data off, and
		// null gives both on.
		isSchemaCompare = compare == null || !compare.equalsIgnoreCase("data");
		isDataCompare = compare == null || !compare.equalsIgnoreCase("schema");
		// Data compare also needs a destination type, so compare "data" with no destination ends
		// with both flags false.
		isDataCompare = destDbType != null && isDataCompare;
		this.fileExtension = fileExtension;
		// This runs last because it needs baseDir and overwrites static state from the input file.
		initialize();
	}
	
	
	/**
	 * Same derivation as the other constructor, with the values taken from the builder.
	 */
	public DBAnalyzerConfig(ConfigBuilder builder) throws Exception {
		this.srcDbType = builder.sourceDB != null ? DBType.getDBType(builder.sourceDB) : null;
		this.destDbType = builder.destDB != null ? DBType.getDBType(builder.destDB) : null;
		this.sourceDBProperties = builder.sourceDBParamsPath != null
			? PropertyFileUtil.validateAndReadDBProperties(srcDbType, builder.sourceDBParamsPath)
			: null;
		this.destDBProperties = destDbType != null ? PropertyFileUtil.validateAndReadDBProperties(destDbType, builder.destDBParamsPath) : null;
		this.baseDir = builder.baseDir;
		this.compare = builder.compare;
		this.fileExtension = builder.fileExtension;
		this.fileWriterFormat = builder.fileWriterFormat;
		progressNotifierMode = ProgressNotifierMode.getProgressNotifierMode(builder.consoleMode);
		this.progressNotifier = new ProgressNotifierFactory().getNotifier(progressNotifierMode);
		isSchemaCompare = compare == null || !compare.equalsIgnoreCase("data");
		isDataCompare = compare == null || !compare.equalsIgnoreCase("schema");
		isDataCompare = destDbType != null && isDataCompare;
		initialize();
	}
	
	private void initialize() throws Exception {
		
		// The input must be read first, because every later step uses inputConf.
		readInputConfFile();
		
		// The value is unboxed, so a null pool size in the common section throws
		// NullPointerException.
		Integer workerPoolSizeFromInputConf = inputConf.getCommon().getWorkerPoolSize();
		// Zero or a negative number keeps the current static value, which is 10 unless an earlier
		// instance changed it; 4 sets it to 4.
		workerPoolSize = workerPoolSizeFromInputConf <= 0 ? workerPoolSize : workerPoolSizeFromInputConf;
		
		// A null or blank diffFilePath falls back to baseDir plus "diff". For example, "work"
		// becomes "work/diff" where the separator is '/'.
		diffDirPath = (inputConf.getDiffFilePath() != null && !inputConf.getDiffFilePath().trim().equals("")) 
				? inputConf.getDiffFilePath()
				: baseDir + File.separator + "diff";
		
		LOGGER.log(Level.INFO, "Diff Dir {0}", diffDirPath);
	}

	/**
	 * To read input file
	 * 
	 * @throws Exception
	 * 		if reading input fails
	 */
	private void readInputConfFile() throws Exception {
		LOGGER.log(Level.INFO, "Reading input conf files");
		InputReader inputReader = new InputReader();
		// Bundled defaults are merged with an override file at baseDir/conf/db_analyzer.conf.
		inputConf = HoconFileUtil.readHoconFile(inputReader.getDefaultInputContent("db_analyzer.conf"),
				InputReader.getOverriddenInputContent(getFileLocation("db_analyzer.conf")), Input.class);
		// This is set before validation, so the static flag changes even if validation then fails.
		commonTableInput = inputConf.getCommonTableInput();
		InputValidatorUtil.inputValidate(inputConf);
		dataTypesToIncludeForDataCompare = InputDataTypeUtil.dataTypesToInclude(inputConf);
		dataTypesToExcludeForDataCompare = InputDataTypeUtil.dataTypesToExclude(inputConf);
		// Datatype comparison rules use the same default-plus-override scheme and need a schema
		// section to attach to.
		inputConf.getSchema().setDatatypeComparison(HoconFileUtil.readHoconFile(
				inputReader.getDefaultInputContent("compare_dt.conf"),
				InputReader.getOverriddenInputContent(getFileLocation("compare_dt.conf")),
				DatatypeComparison.class));
		// Aliases come from the bundled defaults only; no override file is consulted.
		inputConf.getSchema().setDatatypeAliase(HoconFileUtil.readHoconFile(inputReader.getDefaultInputContent("db_aliases.conf"), 
					null));
	}
	
	/**
	 * Returns File path 
	 * @param fileName name of the file
	 * @return path of the file
	 */
	private String getFileLocation(String fileName) {
		// new StringBuilder(null) throws NullPointerException, so a null baseDir fails here during
		// initialization.
		return new StringBuilder(baseDir).append(File.separator)
				.append("conf").append(File.separator)
				.append(fileName).toString(); 
	}
	
	/** @return {@link Input} */
	public Input getInputConf() {
		return inputConf;
	}

	/** @return {@link ProgressNotifier} */
	public ProgressNotifier getProgressNotifier() {
		return progressNotifier;
	}

	/**
	 * @param progressNotifier
	 *            the progressNotifier to set
	 */
	public void setProgressNotifier(ProgressNotifier progressNotifier) {
		// Replaces the notifier built from the console mode; the static notifier mode is left
		// unchanged.
		this.progressNotifier = progressNotifier;
	}

	/** @return {@link DBType} */
	public DBType getSrcDbType() {
		return srcDbType;
	}

	/** @return {@link DBType} */
	public DBType getDestDbType() {
		return destDbType;
	}

	/**
	 * To get data types to be include for data compare
	 * @return List<Integer>
	 */
	public List<Integer> getDataTypesToIncludeForDataCompare() {
		return dataTypesToIncludeForDataCompare;
	}
	
	/**
	 * To get data types to be excluded for data compare
	 * @return List<Integer>
	 */
	public List<Integer> getDataTypesToExcludeForDataCompare() {
		return dataTypesToExcludeForDataCompare;
	}

	/**
	 * @return the progressNotifierMode
	 */
	public static ProgressNotifierMode getProgressNotifierMode() {
		return progressNotifierMode;
	}

	/**
	 * @return the workerPoolSize
	 */
	public static int getWorkerPoolSize() {
		return workerPoolSize;
	}

	/**
	 * @return the commonTableInput
	 */
	public static boolean isCommonTableInput() {
		// Reflects the last instance constructed; it is true before any instance has read its
		// input.
		return commonTableInput;
	}
	
	/**
	 * @return the diffDirPath
	 */
	public String getDiffDirPath() {
		return diffDirPath;
	}


	/**
	 * @return the isSchemaCompare
	 */
	public static boolean isSchemaCompare() {
		// False until a constructor runs; after that it reflects the last instance constructed.
		return isSchemaCompare;
	}


	/**
	 * @return the isDataCompare
	 */
	public static boolean isDataCompare() {
		return isDataCompare;
	}

	public Properties getSourceDBProperties() {
		return sourceDBProperties;
	}
	
	public Properties getDestDBProperties() {
		return destDBProperties;
	}

	public String getFileWriterFormat() {
		return fileWriterFormat;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * Builds a {@code DBAnalyzerConfig} instance using a fluent API.
	 * 
	 * <p><b>Usage:</b>
	 * <pre>{@code
	 * DBAnalyzerConfig config = new DBAnalyzerConfig.ConfigBuilder()
	 *     .setSourceDB(sourceDB)
	 *     .setSourceDBParamsPath(sourceParamsPath)
	 *     .setDestDB(destDB)
	 *     .setDestDBParamsPath(destParamsPath)
	 *     .build();
	 * }</pre>
	 * 
	 * <p>All parameters mirror those of the primary constructor.</p>
	 */
	public static class ConfigBuilder {

        private String sourceDB;
        private String sourceDBParamsPath;
        private String destDB;
        private String destDBParamsPath;
        private String consoleMode;
        private String compare;
        private String fileWriterFormat;
		private String fileExtension;
		private String baseDir;

        public ConfigBuilder() {}

        /**
         * @param srcDB
         *            the source database type
         */
        public ConfigBuilder setSourceDB(String srcDB) {
            this.sourceDB = srcDB;
            return this;
        }

        /**
         * @param srcParams
         *            path to the source database parameter file
         */
        public ConfigBuilder setSourceDBParamsPath(String srcParams) {
            this.sourceDBParamsPath = srcParams;
            return this;
        }

        /**
         * @param destDB
         *            the destination database type
         */
        public ConfigBuilder setDestDB(String destDB) {
            this.destDB = destDB;
            return this;
        }

        /**
         * @param destParams
         *            path to the destination database parameter file
         */
        public ConfigBuilder setDestDBParamsPath(String destParams) {
            this.destDBParamsPath = destParams;
            return this;
        }

        /**
         * @param consoleMode
         *            the console mode
         */
        public ConfigBuilder setConsoleMode(String consoleMode) {
            this.consoleMode = consoleMode;
            return this;
        }

        /**
         * @param compare
         *             what to compare: "data" or "schema"
         */
        public ConfigBuilder setCompare(String compare) {
            this.compare = compare;
            return this;
        }

        /**
         * @param fileWriterFormat
         *            format of the diff file
         */
        public ConfigBuilder setFileWriterFormat(String fileWriterFormat) {
            this.fileWriterFormat = fileWriterFormat;
            return this;
        }

		/**
		 * @param fileExtension
		 * 			file extension for the diff file
		 */
		public ConfigBuilder setFileExtension(String fileExtension) {
			this.fileExtension = fileExtension;
			return this;
		}

		/**
		 * @param baseDir
		 * 			path to the base directory
		 */
		public ConfigBuilder setBaseDir(String baseDir) {
			this.baseDir = baseDir;
			return this;
		}

        
        /**
         * Unset fields stay null. A null compare then means both comparisons, while a null baseDir
         * fails during initialization.
         */
        public DBAnalyzerConfig build() throws Exception {
            return new DBAnalyzerConfig(this);
        }
    }
}
