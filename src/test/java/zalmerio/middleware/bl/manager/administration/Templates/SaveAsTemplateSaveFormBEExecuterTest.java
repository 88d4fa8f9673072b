package zalmerio.middleware.bl.manager.administration.Templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import zalmerio.eye.TwoLogsFixture;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.Templates.Executers.SaveAsTemplateSaveFormBEExecuter;

/**
 * The shipped save-as-template form (templates/form): each of the two logs of TwoLogsFixture is
 * saved as a user template with the name and description given; a template without a name is
 * refused, as the form's mandatory name says.
 */
public class SaveAsTemplateSaveFormBEExecuterTest {

	private static Object save(String logId, Map<String, Object> values) throws Exception {
		return save(logId, null, values);
	}

	private static Object save(String logId, String templateId, Map<String, Object> values) throws Exception {
		SaveAsTemplateSaveFormBEExecuter executer = new SaveAsTemplateSaveFormBEExecuter();
		executer.setLogId(logId);
		executer.setTemplateId(templateId);
		executer.setValues(values);
		BERequest request = new BERequest();
		request.setUserData(new UserData());
		executer.init(request);
		return executer.execute();
	}

	@Test
	public void eachLogIsSavedAsANamedTemplateAndANamelessOneIsRefused() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("SaveAsTemplateSaveFormBEExecuterTest-root");
		logs.addLogs();
		Map<String, Object> app = new TreeMap<String, Object>();
		app.put("name", "App template");
		app.put("description", "log4j lines");
		assertEquals(Boolean.TRUE, save("Log-" + logs.appLog, app));
		assertEquals(Boolean.TRUE, save("Log-" + logs.webLog, Collections.<String, Object>singletonMap("name", "Web template")));
		Map<String, String> saved = new TreeMap<String, String>();
		for (Template template : new TemplateManager().getAllUserTemplates()) {
			saved.put(template.getName(), template.getDescription());
		}
		assertEquals("{App template=log4j lines, Web template=}", saved.toString());

		try {
			save("Log-" + logs.webLog, Collections.<String, Object>singletonMap("name", ""));
			fail("a template without a name was saved");
		} catch (MiddlewareException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Field [Name] can not be empty"));
		}
	}

	@Test
	public void savingWithATemplateIdReplacesThatTemplate() throws Exception {
		TwoLogsFixture logs = TwoLogsFixture.create("SaveAsTemplateSaveFormBEExecuterTest-root");
		logs.addLogs();
		TemplateManager templates = new TemplateManager();
		int before = templates.getAllUserTemplates().length;
		save("Log-" + logs.appLog, Collections.<String, Object>singletonMap("name", "Ops template"));
		Template first = templates.getTemplateByName("Ops template");

		Map<String, Object> edited = new TreeMap<String, Object>();
		edited.put("name", "Ops template 2");
		edited.put("description", "edited");
		assertEquals(Boolean.TRUE, save("Log-" + logs.webLog, first.getId(), edited));
		Template replaced = templates.getTemplateById(first.getId());
		try {
			assertEquals(before + 1, templates.getAllUserTemplates().length);
			assertEquals("Ops template 2", replaced.getName());
			assertEquals("edited", replaced.getDescription());
			assertEquals(first.getUid(), replaced.getUid());
		} finally {
			for (Template template : templates.getAllUserTemplates()) {
				if (template.getName().startsWith("Ops template")) {
					templates.removeUserTemplate(template.getId());
				}
			}
		}
	}
}
