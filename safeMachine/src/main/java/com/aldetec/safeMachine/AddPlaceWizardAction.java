package com.aldetec.safeMachine;

import com.aldetec.common.Location;
import com.aldetec.safeMachine.persistence.ObjectFilter;
import com.aldetec.safeMachine.persistence.Place;
import com.aldetec.safeMachine.persistence.PlacePersistenceManager;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;

import org.openide.DialogDisplayer;
import org.openide.WizardDescriptor;
import org.openide.util.NbBundle;

/**
 * Asks for the name, object filter and location of a new place, and saves it.
 */
public final class AddPlaceWizardAction extends AbstractAction {

    public AddPlaceWizardAction() {
        putValue(NAME, NbBundle.getMessage(AddPlaceWizardAction.class, "CTL_AddPlaceWizardAction"));
    }

    public void actionPerformed(ActionEvent e) {
        WizardDescriptor wizardDescriptor = new WizardDescriptor(getPanels());
        wizardDescriptor.setTitleFormat(new MessageFormat("{0}"));
        wizardDescriptor.setTitle("Add Place");
        Dialog dialog = DialogDisplayer.getDefault().createDialog(wizardDescriptor);
        dialog.setVisible(true);
        // Only Finish saves the place; Cancel or closing the dialog saves nothing.
        if (wizardDescriptor.getValue() == WizardDescriptor.FINISH_OPTION) {
            addPlace(wizardDescriptor);
        }
    }

    /**
     * Reads only the name, object filter and location that the panels stored, because a place has
     * no security step.
     */
    void addPlace(WizardDescriptor wizardDescriptor) {
        Place place = new Place();
        place.setName((String) wizardDescriptor.getProperty(BasicsVisualPanel.PROP_BASIC_NAME));
        place.setObjectFilter((ObjectFilter) wizardDescriptor.getProperty(BasicsVisualPanel.PROP_BASIC_OBJECT_FILTER));
        place.setLocation((Location) wizardDescriptor.getProperty(LocationProvider.PROP_LOCATION));
        PlacePersistenceManager.getDefault().save(place);
    }

    /**
     * Uses the same step numbering as a safe, without the security panel and with the place
     * location provider type.
     */
    private WizardDescriptor.Panel[] getPanels() {
        return AddSafeWizardAction.initPanels(new WizardDescriptor.Panel[]{
            new BasicsWizardPanel(),
            new LocationProviderWizardPanel(TypableLocationProvider.TYPE_PLACE),
            new LocationWizardPanel()
        });
    }
}
