package com.drabevo.vsuite.flow.model.flow;

import com.drabevo.vsuite.android.core.util.JsonUtil;
import com.drabevo.vsuite.flow.model.menu.MenuItem;

import org.junit.Test;

import static com.drabevo.vsuite.flow.model.flow.FlowBuilder.exitButton;
import static com.drabevo.vsuite.flow.model.flow.FlowBuilder.field;
import static com.drabevo.vsuite.flow.model.flow.FlowBuilder.form;
import static com.drabevo.vsuite.flow.model.menu.MenuItemBuilder.menuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class FlowJsonTest {

    @Test
    public void menuAndFlowComeBackFromJsonWithDefaultsAndMutableLists() {
        // a menu is stored as JSON and read back (CoreActivity.getRootMenuItem)
        MenuItem stored = menuItem("Main Menu").items(menuItem("Deposit").flow(new FlowBuilder().title("Deposit")
                .steps(form().fields(field("Amount").maxLines(3)).buttons(exitButton())))).create();
        MenuItem menu = JsonUtil.fromJson(JsonUtil.toJson(stored), MenuItem.class);
        MenuItem deposit = menu.getItems().get(0);
        assertSame(menu, deposit.getParent());

        // HomeActivity passes the flow as JSON, FlowActivity reads it back
        Flow flow = JsonUtil.fromJson(JsonUtil.toJson(deposit.getFlow()), Flow.class);
        Form form = flow.getSteps().get(0).getForm();
        assertEquals("Deposit", flow.getTitle());
        assertTrue(form.getButtons().get(0).isExit());
        assertEquals(Integer.valueOf(3), form.getFields().get(0).getMaxLines());

        // a flow from the backend that leaves the defaults out
        Flow sent = JsonUtil.fromJson("{\"steps\":[{\"type\":\"FORM\",\"form\":{\"fields\":[{\"prompt\":\"Name\"}]}}]}", Flow.class);
        Step step = sent.getSteps().get(0);
        Field name = step.getForm().getFields().get(0);
        assertTrue(step.isActive() && step.is("FORM") && step.getForm().is("ENTRY"));
        assertTrue(name.isActive());
        assertEquals("TEXT", name.getType());
        step.getForm().getFields().add(0, JsonUtil.clone(name, Field.class));
        assertEquals(2, step.getForm().getFields().size());
        assertTrue(step.getForm().getButtons().isEmpty());
    }
}
