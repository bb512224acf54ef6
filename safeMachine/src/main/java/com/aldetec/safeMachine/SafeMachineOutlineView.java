/*
 * Builds an outline table with the node tree in column 0 and the nodes' Size and LastModified
 * properties in columns 1 and 2. One right-aligned DefaultTableCellRenderer is shared by two
 * wrapping renderers. Each wrapper lets the delegate set up the cell, then replaces the label text
 * with a readable size or a date. Failures while reading a property are rethrown as
 * SafeMachineException.
 */
package com.aldetec.safeMachine;

import java.awt.Component;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.openide.explorer.view.OutlineView;
import org.openide.nodes.PropertySupport;

/**
 * OutlineView which displays additional properties.
 */
public class SafeMachineOutlineView extends OutlineView {

  public SafeMachineOutlineView() {
    super("Objects");

    addPropertyColumn("Size", "Size");
    addPropertyColumn("LastModified", "Last Modified");

    DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();
    tcr.setHorizontalAlignment(SwingConstants.RIGHT);

    // Column indices follow the order of the constructor calls: 0 is the tree column, 1 is Size
    // and 2 is Last Modified. Adding or reordering property columns shifts these indices.
    getOutline().getColumnModel().getColumn(1).setCellRenderer(new SizePropertyTableCellRenderer(tcr));
    getOutline().getColumnModel().getColumn(2).setCellRenderer(new LastModifiedPropertyTableCellRenderer(tcr));

    getOutline().getColumnModel().getColumn(0).setPreferredWidth(50);
    getOutline().getColumnModel().getColumn(1).setPreferredWidth(20);
    getOutline().getColumnModel().getColumn(2).setPreferredWidth(30);
  }

  private class SizePropertyTableCellRenderer implements TableCellRenderer {

    private TableCellRenderer delegate;

    public SizePropertyTableCellRenderer(TableCellRenderer delegate) {
      this.delegate = delegate;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      Component component = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      if (component instanceof JLabel) {
        JLabel label = (JLabel) component;

        try {
          // Only reflection-backed properties are reformatted. Any other value keeps the text the
          // delegate rendered.
          if (value != null && value instanceof PropertySupport.Reflection) {
            PropertySupport.Reflection p = (PropertySupport.Reflection) value;
            if (p.getValue() != null) {
              // The property value must be a Long. A value of another type throws
              // ClassCastException, which the catch below wraps. getValue() is invoked twice, once
              // for the null check and once here.
              long size = (Long)p.getValue();
              // Every size below 2 falls into this branch, including 0 and negative values, and is
              // shown as "Byte".
              if (size < 2) {
                label.setText(size + " Byte");
              }
              else if (size >= 2 && size < 1024) {
                label.setText(size + " Bytes");
              }
              else if (size >= Math.pow(2, 10) && size < Math.pow(2, 20)) {
                // Sizes from 1024 to 1048575 are divided by 1024. DecimalFormat "#.##" keeps at
                // most two decimals and drops trailing zeros, so 1536 gives "1.5 KB" and 1049
                // gives "1.02 KB".
                label.setText(new DecimalFormat("#.##").format(size/Math.pow(2, 10)) + " KB");
              }
              else if (size >= Math.pow(2, 20) && size < Math.pow(2, 30)) {
                label.setText(new DecimalFormat("#.##").format(size/Math.pow(2, 20)) + " MB");
              }
              else if (size >= Math.pow(2, 30) && size < Math.pow(2, 40)) {
                label.setText(new DecimalFormat("#.##").format(size/Math.pow(2, 30)) + " GB");
              }
              else {
                // Every size of 2^40 or more ends up here, so even very large values are shown in
                // TB.
                label.setText(new DecimalFormat("#.##").format(size/Math.pow(2, 40)) + " TB");
              }
            }
          }
        }
        catch (Exception e) {
          // Checked exceptions from reading the property, and cast failures, leave the renderer as
          // the unchecked SafeMachineException.
          throw new SafeMachineException(e);
        }
      }
      return component;
    }
  }

  private class LastModifiedPropertyTableCellRenderer implements TableCellRenderer {

    private TableCellRenderer delegate;

    public LastModifiedPropertyTableCellRenderer(TableCellRenderer delegate) {
      this.delegate = delegate;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      Component component = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      if (component instanceof JLabel) {
        JLabel label = (JLabel) component;

        try {
          if (value != null && value instanceof PropertySupport.Reflection) {
            PropertySupport.Reflection p = (PropertySupport.Reflection) value;
            if (p.getValue() != null) {
              // The Long is read as milliseconds since the epoch. It is formatted with medium date
              // and time styles in the default locale.
              label.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date((Long)p.getValue())));
            }
          }
        }
        catch (Exception e) {
          throw new SafeMachineException(e);
        }
      }
      return component;
    }
  }

}
