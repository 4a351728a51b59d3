/*
 * A ViewModel that holds its ProfileRepository and exposes no state or calls.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import repository.ProfileRepository

class ProfileViewModel(val repository: ProfileRepository) : ViewModel()
