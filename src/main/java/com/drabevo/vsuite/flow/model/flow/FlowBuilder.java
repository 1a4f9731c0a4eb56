/*
 * Builds a Flow in code through nested builders that write the model classes' package-private
 * fields directly. Static factories start the step, field, button, binding and validation
 * builders. steps() and fields() call create() on each child builder, while buttons() takes the
 * builder's Button as is. The child objects are shared rather than copied, so later calls on a
 * child builder still change the model already added.
 */
package com.drabevo.vsuite.flow.model.flow;

import java.util.Arrays;

/**
 * Builds a Flow in code. Each builder holds the model object it fills and hands that same object
 * out on create().
 */
public class FlowBuilder {

    private final Flow flow = new Flow();

    public FlowBuilder() {
    }

    public FlowBuilder title(String title) {
        flow.title = title;
        return this;
    }

    /**
     * Appends in argument order after any steps added by an earlier call; calling it with no
     * arguments adds nothing.
     */
    public FlowBuilder steps(StepBuilder... steps) {
        for (StepBuilder step : steps) {
            flow.steps.add(step.create());
        }
        return this;
    }

    public Flow create() {
        return flow;
    }

    /**
     * A FORM step with an ENTRY form.
     */
    public static FormBuilder form() {
        return new FormBuilder();
    }

    /**
     * A TEXT field with the given prompt.
     */
    public static FieldBuilder field(String prompt) {
        return new FieldBuilder(prompt);
    }

    public static ButtonBuilder exitButton() {
        // The id "exit" and prompt "Exit" are fixed; the exit flag is set on the wrapped Button
        // directly, since ButtonBuilder has no method for it.
        ButtonBuilder button = new ButtonBuilder("exit", "Exit");
        button.button.exit = true;
        return button;
    }

    public static BindingBuilder binding(String path) {
        return new BindingBuilder(path);
    }

    /**
     * A binding to a value of the backend's response.
     */
    public static BindingBuilder responseBinding(String path) {
        // For example, responseBinding("amount") gives the path "response.amount".
        return new BindingBuilder("response." + path);
    }

    /**
     * An IS_EMPTY validation whose parameter "false" means the value must not be empty.
     */
    public static ValidationBuilder isNotEmpty() {
        return new ValidationBuilder("IS_EMPTY", "false");
    }

    public static class StepBuilder {

        protected final Step step = new Step();

        StepBuilder(String type) {
            step.type = type;
        }

        Step create() {
            return step;
        }
    }

    public static class FormBuilder extends StepBuilder {

        private final Form form = new Form();

        FormBuilder() {
            // Step type FORM together with Form's default ENTRY type gives the kind form()
            // promises; step.form is set before any field exists, so fields added later land in
            // this same Form.
            super("FORM");
            step.form = form;
        }

        public FormBuilder fields(FieldBuilder... fields) {
            for (FieldBuilder field : fields) {
                form.fields.add(field.create());
            }
            return this;
        }

        public FormBuilder buttons(ButtonBuilder... buttons) {
            for (ButtonBuilder button : buttons) {
                form.buttons.add(button.button);
            }
            return this;
        }
    }

    public static class FieldBuilder {

        private final Field field = new Field();

        /**
         * Only the prompt is set here; the type stays TEXT from Field's initialiser.
         */
        FieldBuilder(String prompt) {
            field.prompt = prompt;
        }

        public FieldBuilder maxLines(int maxLines) {
            // Autoboxes into the Integer field, so once this is called maxLines is no longer null.
            field.maxLines = maxLines;
            return this;
        }

        public FieldBuilder readOnly() {
            field.readOnly = true;
            return this;
        }

        public FieldBuilder placeHolder(String placeHolder) {
            field.placeHolder = placeHolder;
            return this;
        }

        public FieldBuilder binding(BindingBuilder binding) {
            field.binding = binding.create();
            return this;
        }

        public Field create() {
            return field;
        }
    }

    public static class ButtonBuilder {

        private final Button button = new Button();

        ButtonBuilder(String id, String prompt) {
            button.id = id;
            button.prompt = prompt;
        }
    }

    public static class BindingBuilder {

        private final Binding binding = new Binding();

        BindingBuilder(String path) {
            binding.path = path;
        }

        public Binding create() {
            return binding;
        }
    }

    public static class ValidationBuilder {

        private final FieldValidation validation = new FieldValidation();

        ValidationBuilder(String type, String... params) {
            validation.type = type;
            // Arrays.asList gives a fixed-size list backed by the varargs array, so adding to or
            // removing from params throws UnsupportedOperationException; with no params the list
            // is empty.
            validation.params = Arrays.asList(params);
        }

        public FieldValidation create() {
            return validation;
        }
    }
}
