/*
 * Extends a dialog config with the edit field's id, maximum length, input type and IME option, and
 * passes a fixed true for one base parameter.
 */
package com.qualavik.appframework.popup

class EditDialogPopupConfig(layoutId: Int, titleId: Int, messageId: Int, okButtonId: Int, cancelButtonId: Int,
                            var editId: Int, okTextId: Int, cancelTextId: Int, var maxLength: Int,
                            var inputType: Int, var imeOption: Int, flags: Int)
    : DialogPopupConfig(layoutId, titleId, messageId, okButtonId, cancelButtonId, okTextId, cancelTextId, true, flags)
