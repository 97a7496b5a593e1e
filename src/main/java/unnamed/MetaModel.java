/*
 * Builds a metamodel gz archive and deploys it through Maven as a command whose options JCommander
 * fills from the delegated parameter containers. run validates the version and schema parameters,
 * then start creates the working directory, reads versions from the properties XML, prepares the
 * config and pom through Script, runs ddl2hbm in "meta2metamodel" mode, moves the produced file
 * into the directory and deploys it. The local flag switches the pom, the output file name and an
 * extra tool argument, and it is applied before runScripts so Script.init gets the chosen pom.
 * versionMap is state shared between setVersionMap, changePom and the tool download.
 */
package unnamed;

import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

import ru.fentetec.platform.buildmanager.Messages;
import ru.fentetec.platform.buildmanager.utils.ParameterList;
import ru.fentetec.platform.buildmanager.utils.Script;
import ru.fentetec.platform.configuration.utils.PropertiesXML;
import ru.fentetec.platform.configuration.utils.Utils;

@Parameters(commandDescription = "Сборка метамодели (только для DBI).")
public class MetaModel implements BMCommand {

    public final static String TYPE = "MetaModel";
    private final static String META_MODEL_FILE_NAME = "metamodel.gz";
    private final static String META_MODEL_LOCAL_FILE_NAME = "metamodel-local.gz";
    private final static String POM_METAMODEL = "pom_metamodel.xml";
    private final static String POM_METAMODEL_LOCAL = "pom_metamodel_local.xml";
    private final static String CONFIG = "config_orm.xml";
    private final static String BUILD_PROPS = "build.properties";
    /**
     * Static, so every MetaModel instance shares these; Script is re-initialised with fresh
     * arguments on each run.
     */
    private final static PropertiesXML propsXML = new PropertiesXML();
    private final static Script script = new Script();

    /**
     * Defaults for a non-local build; start overwrites all three when the local flag is set.
     */
    private String pom = POM_METAMODEL;
    private String fileName = META_MODEL_FILE_NAME;
    private String localParam = "";

    /**
     * Null until setVersionMap runs, so changePom and the ddl2hbm download must come after it.
     */
    List<PropertiesXML.Property> versionMap;
    
    //Контейнеры для параметров из строки    
    @ParametersDelegate
    private ParameterList.PomParameters pomParams = new ParameterList.PomParameters();
    @ParametersDelegate
    private ParameterList.SchemaParameters sParams = new ParameterList.SchemaParameters();
    @ParametersDelegate
    private ParameterList.VersionParameters vParams = new ParameterList.VersionParameters();
    @ParametersDelegate
    private ParameterList.MetaModelParameters metaParams = new ParameterList.MetaModelParameters();   

    public MetaModel() {
    }

    /**
     * metaParams is not taken from the caller and keeps its freshly created container.
     */
    public MetaModel(ParameterList.SchemaParameters sParams, ParameterList.VersionParameters vParams, ParameterList.PomParameters pomParams) {
        this.sParams = sParams;
        this.vParams = vParams;
        this.pomParams = pomParams;
    }

    @Override
    public void run() {
    	vParams.validateCommonParameters();
    	sParams.validateCommonParameters();
        start(); 
    }

    /**
     * функция создает директорию для MetaModel
     */
    public void createFolder() {
        try {
            FileUtils.forceMkdir(new File(TYPE));
        } catch (IOException e1) {
        	throw new RuntimeException(Messages.getString("MetaModel.CanNotCreateDirectory"), e1);
        }
    }

    /**
     * Извлекает props xml и pom, составляет мапу версий из билд файла.
     */
    public void setVersionMap() {
       // Element 0 is the new properties XML and element 1 the new pom; both are written back so
       // later steps and init see the changed values.
       String[] changedPoms = Script.extractPropsXml(vParams.propsXml, pomParams.pom);
       vParams.propsXml = changedPoms[0];
       pomParams.pom = changedPoms[1];
       versionMap = propsXML.init(vParams.propsXml, BUILD_PROPS, sParams.schema, pomParams.pom, true);
    }

    /**
     * Функция создает конфиг файл при его отсутствии и подставляет версии в pom.
     */
    public void runScripts() {
        // Uses the pom field, so in local mode the local pom template is the one prepared.
        script.init(new String[] { sParams.schema, TYPE, pom, CONFIG });

        File conf = new File(CONFIG);

        // An existing config_orm.xml in the working directory is reused and only a missing one is
        // generated.
        if (!conf.exists()) {
            script.configReplacer();
        }
        script.pomVersionReplacer();
    }

    /**
     * Функция меняет версию билда. Берет версию из мапы.
     * 
     * @param versionMap мапа, содержащая свойство хранящее версию билда
     */
    public void changePom(List<PropertiesXML.Property> versionMap) {
        // Local builds keep the pom as prepared; otherwise its repository settings are rewritten
        // using the PLATFORM2MCA version from the map.
        if (!metaParams.local)
            Utils.changeRepoPom(TYPE + "/pom.xml", "GlobalSettings.xml", Utils.getVersionProp(versionMap, Utils.PLATFORM2MCA));
    }

    /**
     * Функция для деплоя файла.
     * 
     * @param filePath  - путь до файла, который нужно продеплоить.
     */
    public static void deploy(String filePath) {
        Utils.mvnDeploy(TYPE, filePath, "-Dpackaging=gz");
    }
       
    /**
     * Формирует путь к файлу метамодели
     * @return путь к файлу
     */
    public String getMetaModelFilePath() {
    	// With user.dir "/work" and the local flag, this yields
    	// "/work/MetaModel/metamodel-local.gz".
    	return System.getProperty("user.dir") + File.separator + TYPE + File.separator + fileName;
    }

    private void start() {
        createFolder();
        setVersionMap();
        if(metaParams.local) {
            pom = POM_METAMODEL_LOCAL;
            fileName = META_MODEL_LOCAL_FILE_NAME;
            localParam = "local";
        }
        runScripts();
        changePom(versionMap);
        Utils.downloadDll2hbm(versionMap);

        // The third argument is localParam, which is "local" only when the local flag is set.
        Utils.startDdl2hbm(new String[] { CONFIG, "meta2metamodel", localParam });

        //Переносим файл
        File mmFile = new File(getMetaModelFilePath());
        try {
            // ddl2hbm leaves the archive in the working directory under fileName; commons-io
            // moveFile throws if the destination already exists, which ends the build here.
            FileUtils.moveFile(new File(fileName), mmFile);
        } catch (IOException e) {                     
            throw new RuntimeException(Messages.getString("MetaModel.CanNotMove") + fileName, e);
        }
        //Деплоим
        deploy(mmFile.getAbsolutePath());       
    }
}
